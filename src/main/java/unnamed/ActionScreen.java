/*
 * Shows a phonebook contact picker when built with kind 1 and hands the choice to the room form.
 * resetState fills the rows and a matching id list, the fire key sends the selected row's id, and
 * the right key sends null. For any other kind, resetState and the key handlers do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ActionScreen extends MenuScreen {
	private Vector contactIds = null;
	private int kind;
	
	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	public void paintContent(Graphics g) {}

	public void openPopup(Popup p) {}

	public void onLeftKey() {}

	public void onRightKey() {
		switch (this.kind) {
		case 1:
			if (MainController.getRoomForm() == null) return;
			MainController.getRoomForm().selectContact(null);
			return;
		}
	}

	public void onFireKey() {
		switch (this.kind) {
		case 1:
			if (this.contactIds == null || this.selectedIndex < 0) break;
			// contactIds holds the ids of the rows, in row order.
			String contactId = (String)this.contactIds.elementAt(this.selectedIndex);
			if (MainController.getRoomForm() == null) break;
			MainController.getRoomForm().selectContact(contactId);
		}
	}

	public void resetState() {
		switch (this.kind) {
		case 1:
			setTitle(ContactListPanel.truncateText(this.font, screenWidth, App.getText((short)516)));
			this.contactIds = App.getPhonebookNumbers(false);
			Vector rows = new Vector();
			if ((this.contactIds != null) && (this.contactIds.size() > 0))
				for (int i = 0; i < this.contactIds.size(); i++) {
					// Entries are read by the same index as contactIds; a null entry adds no row, nor its id.
					String[] contact = App.getContactEntry(i);
					if (contact == null) continue;
					rows.addElement(this.contactIds.elementAt(i));
					addItem(new ListItem(0, 20, 1, 0, 2, 2, this, this.labelFont, App.loadIcon(contact[1]), null, null, contact[0]));
				}
			// The id list is replaced by the ids of rows actually added, so onFireKey's index
			// lookup matches what is shown. For example, ids a, b, c with entry 1 null give rows a
			// and c, and selected row 1 maps to c.
			this.contactIds = rows;
	    }

		switch (this.kind) {
		case 1:
			setLeftLabel(null);
			setRightLabel(App.getText((short)6));
		}
	}
	
	public ActionScreen(int kind) {
		this.kind = kind;
		switch (this.kind) {
		case 1:
			this.showHint = true;
			break;
		default:
			this.showHint = false;
		}
	}

	public int getMode() { return this.kind; }
}
