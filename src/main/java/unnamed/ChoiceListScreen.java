/*
 * Shows the names of the stored named entries in a list and lets the user act on them according to
 * mode. In mode 1 it manages the entries: a popup or the left key opens a text entry for a new
 * name, the fire key renames the selected entry, and delete or delete-all go through a
 * confirmation whose answer arrives in onChoice. In mode 2 the fire key hands the selected entry
 * to the SelectionHandler, and the right key hands it null. resetState builds the list and menus
 * from App.getEntries, while editingItem, selectedItem and isDeleting carry state from the action
 * that opens a dialog to the callback that finishes it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceListScreen
   extends MenuScreen
   implements ValueListener, ListListener {
   /**
    * Entry being renamed; null while a new entry is being named.
    */
   private NamedEntry editingItem;
   private NamedEntry selectedItem;
   private Vector namedEntries;
   private ChoiceList list;
   private SelectionHandler listener;
   private int mode;
   /**
    * Set before the delete confirmation: true to delete all entries, false to delete only
    * selectedItem.
    */
   private boolean isDeleting;
 
   public void onConfirm(int id) {
      this.screenManager.closeActiveScreen();
   }
 
   public void onCancel(int action) {
      this.screenManager.closeActiveScreen();
   }
    
   /**
    * Result 2 only closes the dialog; any other result performs the pending deletion chosen by
    * isDeleting, closes this screen and then the dialog.
    */
   public void onChoice(int result) {
      if (result == 2) {
         this.screenManager.closeActiveScreen();
      } else {         
         if (this.isDeleting) {
            App.removeAllEntries();
            close();
         } else {
            App.removeEntry(this.selectedItem);
            close();
         }
         this.screenManager.closeActiveScreen();
      }
     
   }
    
   /**
    * A non-empty name renames editingItem in place or creates a new entry with an empty first
    * field, saves it and closes; a null or empty name saves nothing, and the pending state is
    * cleared in both cases.
    */
   public void onTextEntered(String name) {
      if (name != null && name.length() > 0) {
         NamedEntry entry;

         if (this.editingItem != null) {
            entry = this.editingItem;
            entry.name = name;
         } else {
            entry = new NamedEntry("", name);
         }

         App.saveEntries(new NamedEntry[]{entry});
         close();
      }
      this.screenManager.clearPending();
   }
 
   public int getMode() {
      return this.mode;
   }
 
   /**
    * With entries, builds a ChoiceList of their names in stored order, so list index i matches
    * namedEntries index i; with none, no list is made and the hint is hidden.
    */
   public void resetState() {
      this.namedEntries = App.getEntries();
      if (this.namedEntries != null && this.namedEntries.size() > 0) {
         Image back = ResourceLoader.loadImage("template");
         this.list = new ChoiceList(MenuScreen.screenWidth, this.contentHeight, 0, this, back, back, this.labelFont);
         addItem(this.list);
         String[] items = new String[this.namedEntries.size()]; 
         int size = this.namedEntries.size();
         
         for (int i = 0; i < size; i++) {
            items[i] = ((NamedEntry)this.namedEntries.elementAt(i)).name;
         }
         
         this.list.setItems(items);
      } else {
         this.showHint = false;
      }
 
      switch (this.mode) {
         case 0:
         default:
            break;
         case 1:
            setTitle(ContactListPanel.truncateText(this.font, MenuScreen.screenWidth, App.getString((short)584)));
            break;
         case 2:
            setTitle(ContactListPanel.truncateText(this.font, MenuScreen.screenWidth, App.getString((short)583)));
            break;
      }
 
      setRightLabel(App.getString((short)6));
    
      // Only mode 1 with entries gets the three popups, whose ids 1 to 3 are handled by openPopup;
      // with no entries the left label takes popup 1's text and onLeftKey adds an entry directly.
      if( this.mode != 1 ) {
         setMenu( (Popup[])null );
      } else if (this.namedEntries != null && this.namedEntries.size() > 0) {
         Popup[] toShow = new Popup[]{new Popup(1, App.getString((short)4)), 
            new Popup(2, App.getString((short)15)),  new Popup(3, App.getString((short)16))};
         setMenu(toShow);
      } else {
         setMenu((Popup[])null);
         setLeftLabel(App.getString((short)4));
      }
   }
 
   public void onFireKey() {
      int index;
      // Reset first so an empty list or no selection yields null.
      this.selectedItem = null;
 
      if (this.namedEntries != null && this.namedEntries.size() > 0) {
         index = this.list.getSelectedIndex();

         if (index != -1) {
            this.selectedItem = (NamedEntry)this.namedEntries.elementAt(index);
         }
      }
 
      switch(this.mode) {
         case 1:
            if (this.selectedItem != null) {
               // The text entry opens with this screen as its listener and the current name filled
               // in, and editingItem tells onTextEntered to rename rather than create.
               this.editingItem = this.selectedItem;
               this.screenManager.showBrowser(null,
            	    this, App.getString((short)488), this.editingItem.name, 250, 0, false, 
            		null, null, false);
            }
            break;
         // Mode 2 reports the selection, possibly null, to the listener.
         case 2:
            if (this.listener != null) {
               this.listener.onSelected(this.selectedItem);
            }
         default:
      }
   }
 
   public void openPopup(Popup item) {
      switch (item.id) {
         case 1:
            // New entries are allowed only below 50; at the limit task 3 shows string 483 instead.
            if (this.namedEntries == null || this.namedEntries.size() < 50) {
               this.editingItem = null;
               this.screenManager.showBrowser(null, this, App.getString((short)488), 
            		   null, 250, 0, false, null, null, false);
            } else {
               this.screenManager.startTaskWithParams(3, null, App.getString((short)483), this);
            }
            break;
         case 2:
            this.isDeleting = false;
            int index = this.list.getSelectedIndex();
            
            if( index != -1 ) {
               this.selectedItem = (NamedEntry)this.namedEntries.elementAt( index );
               this.screenManager.startTaskWithParams(7, null, App.getString((short)482), this);
            }
            break;
         case 3:
            // Delete-all needs no selection.
            this.isDeleting = true;
            this.screenManager.startTaskWithParams(7, null, App.getString((short)481), this);
            break;
      }
   }
    
   public void onLeftKey() {
      switch(this.mode) {
         case 1:
            // Same 50-entry limit as popup 1, but at the limit this key does nothing.
            if (this.namedEntries == null || this.namedEntries.size() < 50) {
               this.editingItem = null;
               this.screenManager.showBrowser(null, this, App.getString((short)488), 
            		   null, 250, 0, false, null, null, false);
            }
         default:
      }
   }
 
   /**
    * In mode 2 the right key reports null to the listener, because selectedItem is cleared first.
    */
   public void onRightKey() {
      this.selectedItem = null;
      switch(this.mode) {
         case 1:
            this.screenManager.startNullShort((short)7);
            break;
         case 2:
            if( this.listener != null ) {
               this.listener.onSelected(this.selectedItem);
            }
         default:
      }
   }
    
   /**
    * Scrolling follows the list; with no entries there is no list and both values are 0.
    */
   protected int getTotalHeight() {
      return this.list != null ? this.list.getTotalHeight() : 0;
   }
 
   protected int getScrollShift() {
      return this.list != null ? this.list.getScrollShift() : 0;
   }
    
   public ChoiceListScreen(int mode, SelectionHandler listener) {
      this.mode = mode;
      this.listener = listener;
      this.showHint = true;
   }
    
   public void paintContent(Graphics g) {
   }
    
   public boolean handleKey(int keyCode, int action) {
      return false;
   }
}
