/*
 * Tells whether an item is selected by scanning an entry's details for one whose ingested uuid
 * matches the item's uuid, ignoring case.
 */
package com.teldanex.mysymptomsbase.uihelper;

import androidx.fragment.app.Fragment;

import app.model.IngestedDetail;
import app.model.IngestedItem;

import java.util.ArrayList;

/**
 * Tells whether an item is among an entry's selected items (its details).
 */
public class SelectionHelper {

	public SelectionHelper(Fragment context) {
	}

	public boolean isSelected(String uuid, ArrayList<IngestedDetail> details) {
		// A null uuid or a null list counts as not selected, so callers need no null checks.
		if (uuid == null || details == null) {
			return false;
		}
		for (IngestedDetail detail : details) {
			if (uuid.equalsIgnoreCase(detail.ingestedUuid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null item is never selected; otherwise only its uuid is compared.
	 */
	public boolean isSelected(IngestedItem item, ArrayList<IngestedDetail> details) {
		return item != null && isSelected(item.uuid, details);
	}
}
