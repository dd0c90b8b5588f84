package de.privarel.sqlclient.model;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the changes of an editor so they can be undone and redone. The history can be kept in
 * shared preferences; it is restored only onto the same text.
 */
public class UndoRedoHelper {

    private final EditText editText;
    private final List<Change> history = new ArrayList<>();
    private int position = 0;                  // changes before this index are done
    private int maxHistorySize = -1;           // negative: unlimited
    private boolean applying = false;          // true while undo or redo changes the text

    public UndoRedoHelper(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = applying ? null : s.subSequence(start, start + count).toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (beforeText != null) {
                    add(new Change(start, beforeText, s.subSequence(start, start + count).toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void add(Change change) {
        while (history.size() > position) {
            history.remove(history.size() - 1);
        }
        history.add(change);
        position++;
        if (maxHistorySize >= 0 && history.size() > maxHistorySize) {
            history.remove(0);
            position--;
        }
    }

    public void setMaxHistorySize(int maxHistorySize) {
        this.maxHistorySize = maxHistorySize;
    }

    public boolean getCanUndo() {
        return position > 0;
    }

    public boolean getCanRedo() {
        return position < history.size();
    }

    public void undo() {
        if (getCanUndo()) {
            Change change = history.get(--position);
            replace(change.start, change.after, change.before);
        }
    }

    public void redo() {
        if (getCanRedo()) {
            Change change = history.get(position++);
            replace(change.start, change.before, change.after);
        }
    }

    private void replace(int start, String oldText, String newText) {
        applying = true;
        editText.getText().replace(start, start + oldText.length(), newText);
        applying = false;
        editText.setSelection(start + newText.length());
    }

    /**
     * Write the history under the given key
     * @param editor preferences editor, committed by the caller
     * @param key key prefix
     */
    public void storePersistentState(SharedPreferences.Editor editor, String key) {
        editor.putString(key + ".text", editText.getText().toString());
        editor.putInt(key + ".size", history.size());
        editor.putInt(key + ".position", position);
        for (int i = 0; i < history.size(); i++) {
            editor.putInt(key + "." + i + ".start", history.get(i).start);
            editor.putString(key + "." + i + ".before", history.get(i).before);
            editor.putString(key + "." + i + ".after", history.get(i).after);
        }
    }

    /**
     * Read the history stored under the given key, if it was stored for the editor's current text
     * @param preferences shared preferences
     * @param key key prefix
     */
    public void restorePersistentState(SharedPreferences preferences, String key) {
        if (!editText.getText().toString().equals(preferences.getString(key + ".text", null))) {
            return;
        }
        history.clear();
        for (int i = 0; i < preferences.getInt(key + ".size", 0); i++) {
            history.add(new Change(preferences.getInt(key + "." + i + ".start", 0),
                    preferences.getString(key + "." + i + ".before", ""),
                    preferences.getString(key + "." + i + ".after", "")));
        }
        position = preferences.getInt(key + ".position", 0);
    }

    private static class Change {
        final int start;
        final String before;
        final String after;

        Change(int start, String before, String after) {
            this.start = start;
            this.before = before;
            this.after = after;
        }
    }
}
