/*
 * A named group whose member list starts empty and is handed out directly, so callers add members
 * through getMembers. The id becomes the NamedEntity name.
 */
package app.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Class for a named group of items.
 */
public class ItemGroup extends NamedEntity {
	private List members = new LinkedList();
	private String groupLabel;

	public ItemGroup(final String groupLabel, final String id) {
		super(id);
		this.groupLabel = groupLabel;
	}

	public List getMembers() {
		return members;
	}
}
