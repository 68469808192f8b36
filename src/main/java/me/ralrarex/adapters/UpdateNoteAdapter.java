/*
 * Shows update notes, one row each, with a dot marker beside the note text. Each holder finds both
 * views and sets their fonts once when it is created, so binding only changes the note text, and
 * the dot keeps whatever text its layout gives it.
 */
package me.ralrarex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.ralrarex.classes.UpdateNote;
import me.ralrarex.onlinedelivery.R;

public class UpdateNoteAdapter extends RecyclerView.Adapter<UpdateNoteAdapter.NoteViewHolder> {

    /**
     * Held by reference; getItemCount and onBindViewHolder read it on every call, so it must not
     * shrink without a matching adapter notification.
     */
    private final List<UpdateNote> noteList;
    private final Context context;

    public UpdateNoteAdapter(List<UpdateNote> noteList, Context context) {
        this.noteList = noteList;
        this.context = context;
    }

    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.update_note_row, parent, false);
        return new NoteViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
        holder.txtNote.setText(noteList.get(position).getNote());
    }

    @Override
    public int getItemCount() {
        return noteList.size();
    }

    static class NoteViewHolder extends RecyclerView.ViewHolder {
        TextView txtDot, txtNote;

        NoteViewHolder(View itemView, Context context) {
            super(itemView);

            txtDot = itemView.findViewById(R.id.txtDot);
            txtNote = itemView.findViewById(R.id.txtNote);

            // The regular face goes to the dot and the light face to the note, both loaded from
            // assets once per holder.
            Typeface qFont = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface lFont = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");

            txtDot.setTypeface(qFont);
            txtNote.setTypeface(lFont);
        }
    }
}
