// Stand-in for the platform's DTO mapper API (org.eclipse.osbp.dsl.dto.lib.IMapper).
package org.eclipse.osbp.dsl.dto.lib;

public interface IMapper<A, B> {
}
