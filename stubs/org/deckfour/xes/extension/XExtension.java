// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.extension;

/** An extension declared by a log; two extensions are equal when their URIs are. */
public class XExtension {
	private final String name;
	private final String prefix;
	private final String uri;

	public XExtension(String name, String prefix, String uri) {
		this.name = name;
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XExtension && uri.equals(((XExtension) o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}
}
