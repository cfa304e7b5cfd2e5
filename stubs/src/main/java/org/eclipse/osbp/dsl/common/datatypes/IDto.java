// Stand-in for the platform's DTO marker (org.eclipse.osbp.dsl.common.datatypes.IDto).
package org.eclipse.osbp.dsl.common.datatypes;

public interface IDto {
}
