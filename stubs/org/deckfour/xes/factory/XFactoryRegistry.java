// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.factory;

public class XFactoryRegistry {
	private static final XFactoryRegistry INSTANCE = new XFactoryRegistry();
	private final XFactory factory = new XFactoryImpl();

	private XFactoryRegistry() {
	}

	public static XFactoryRegistry instance() {
		return INSTANCE;
	}

	public XFactory currentDefault() {
		return factory;
	}
}
