/*
 * Plain holder for the text of one update note, set and read back unchanged.
 */
package me.ralrarex.classes;

public class UpdateNote {
    private String note;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
