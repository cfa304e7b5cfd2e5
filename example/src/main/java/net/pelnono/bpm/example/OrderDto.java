/*
 * Serializable order workload holding one text; toString prints it as OrderDto[text], the form the
 * library calls and the tests' assertions use.
 */
package net.pelnono.bpm.example;

import java.io.Serializable;

import org.eclipse.osbp.dsl.common.datatypes.IDto;

/** The workload of an example order process. */
public class OrderDto implements IDto, Serializable {
	private static final long serialVersionUID = 1L;

	private final String text;

	public OrderDto(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "OrderDto[" + text + "]";
	}
}
