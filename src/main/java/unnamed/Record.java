/*
 * Holds a record identified by kind, id and a case-insensitive key, with static helpers that order
 * records by kind then id, remove equal records from a vector, and gather blank ones.
 */
package unnamed;

import java.util.Vector;

public class Record {

	public int kind;
	public int id;
	public String key;
	public String text;
	public byte[] payload;
	
	/**
	 * Equal when kind and id match and both keys are equal after ContactListPanel.toLower.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Record) {
			Record r = (Record)obj;
			if (r.kind == this.kind && r.id == this.id) {
				String otherKey = ContactListPanel.toLower(r.key);
				String ownKey = ContactListPanel.toLower(this.key);
				if (otherKey.equals(ownKey)) return true;
			}
		}
		return false;
	}
	
	public Record(int kind, int id, String key, String text, byte[] payload) {
		this.kind = kind;
		this.id = id;
		this.key = key;
		this.text = text;
		this.payload = payload;
	}
	
	public static boolean isGreater(int kind, int id, int otherKind, int otherId) {
		if (kind > otherKind || (kind == otherKind && id > otherId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * For each of the first n records of right, removes every equal occurrence from left.
	 */
	public static void removeFirst(Vector left, Vector right, int n) {
		for (int i = 0; i < n; i++) {
			Record r = (Record)right.elementAt(i);
			while (left.removeElement(r));
		}
	}

	/**
	 * Collects records with no payload and empty text; returns null when there are none.
	 */
	public static Vector collectBlank(Vector v) {
		Vector emptyRecords = null;
		for (int i = 0; i < v.size(); i++) {
			Record r = (Record)v.elementAt(i);
			if (r.payload == null && r.text.equals("")) {
				if (emptyRecords == null) {
					emptyRecords = new Vector();
				}
				emptyRecords.addElement(r);
			}
		}
		return emptyRecords;
	}
}
