/*
 * Shows a full-screen dialog for picking a file, or optionally a folder, from the device file
 * system, and builds its whole view in code when the dialog is created. Callers configure it
 * through chainable setters before showing it, because createView reads the path, title, icons and
 * folder mode during onCreate. FileListAdapter lists the children of mPath. Tapping a row either
 * navigates, which changes mPath and rebuilds the list, or records mSelectedFile and switches the
 * OK button on or off. OK or Cancel closes the dialog and then calls the onCloseListener, after
 * which getSelectedFile reports the choice.
 */
package de.privarel.sqlclient.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.privarel.sqlclient.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileDialog extends Dialog {
    /**
     * Text of the name field. Every non-empty edit updates it, so clearing the field keeps the
     * last non-empty name.
     */
    private String mFile;
    private String mTitle;
    /**
     * When true, OK works without a selected file, and getSelectedFile then returns the current
     * directory.
     */
    private boolean mFolderSelectable = false;

    private EditText mFileNameEditText = null;
    private TextView mPathTextView = null;
    private ListView mFileListView = null;
    private Button mOkButton = null;
    private Button mCancelButton = null;
    private FileListAdapter mFileListAdapter = null;
    /**
     * The current directory whose children are listed. navigate and setPath replace it.
     */
    private String mPath;
    private int mFolderIcon = R.drawable.ic_folder_black_48dp;
    private int mFileIcon = R.drawable.ic_insert_drive_file_black_48dp;
    private int mFolderUpIcon = R.drawable.ic_keyboard_backspace_black_48dp;
    private int mFileSelectedBackgroundColor = Color.rgb(25, 32, 71);
    private int mFileSelectedColor = Color.WHITE;
    private FileDialog.onCloseListener mOnCloseListener;
    /**
     * The file row chosen by tapping. It is null when nothing is chosen, after entering a
     * directory and after Cancel.
     */
    private FileItem mSelectedFile;

    public FileDialog(Context context) {
        super(context);
    }

    public FileDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public FileDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
        super(context, true, cancelListener);
    }

    /**
     * Before onCreate only the field is stored, and createView later copies it into the edit text.
     * After onCreate the edit text is updated too, and its watcher writes the same value back into
     * mFile.
     */
    public FileDialog setFileName(String name) {
        mFile = name;

        if (mFileNameEditText != null) {
            mFileNameEditText.setText(name);
        }

        return this;
    }

    /**
     * After onCreate this rebuilds the list at once, with ".." first unless the path is the root
     * separator. Before onCreate the adapter does not exist yet, and the adapter constructor lists
     * the stored path instead.
     */
    public FileDialog setPath(String path) {
        mPath = path;

        if (mFileListAdapter != null) {
            mPathTextView.setText(path);

            mFileListAdapter.mFileList.clear();

            if (!mPath.equals(File.separator)) {
                mFileListAdapter.mFileList.add(new FileItem("..", true));
            }

            mFileListAdapter.mFileList.addAll(new FileItem(mPath, true).listChildren());

            mFileListAdapter.notifyDataSetChanged();
        }
        return this;
    }

    public Button getOkButton() {
        return mOkButton;
    }

    /**
     * createView assigns newly built buttons to mOkButton and mCancelButton, so a button set here
     * before onCreate is replaced.
     */
    public FileDialog setOkButton(Button okButton) {
        mOkButton = okButton;
        return this;
    }

    public Button getCancelButton() {
        return mCancelButton;
    }

    public FileDialog setCancelButton(Button cancelButton) {
        mCancelButton = cancelButton;
        return this;
    }

    public int getFileIcon() {
        return mFileIcon;
    }

    public FileDialog setFileIcon(int mFileIcon) {
        this.mFileIcon = mFileIcon;
        return this;
    }

    public int getFolderIcon() {
        return mFolderIcon;
    }

    public FileDialog setFolderIcon(int mFolderIcon) {
        this.mFolderIcon = mFolderIcon;
        return this;
    }

    public int getFolderUpIcon() {
        return mFolderUpIcon;
    }

    public FileDialog setFolderUpIcon(int mFolderUpIcon) {
        this.mFolderUpIcon = mFolderUpIcon;
        return this;
    }

    public boolean isFolderSelectable() {
        return mFolderSelectable;
    }

    public FileDialog setFolderSelectable(boolean mFolderSelectable) {
        this.mFolderSelectable = mFolderSelectable;
        return this;
    }

    public int getFileSelectedColor() {
        return mFileSelectedColor;
    }

    public FileDialog setFileSelectedColor(int fileSelectedColor) {
        this.mFileSelectedColor = fileSelectedColor;
        return this;
    }

    public int getFileSelectedBackgroundColor() {
        return mFileSelectedBackgroundColor;
    }

    public FileDialog setFileSelectedBackgroundColor(int fileSelectedBackgroundColor) {
        this.mFileSelectedBackgroundColor = fileSelectedBackgroundColor;
        return this;
    }

    public FileDialog setOnCloseListener(onCloseListener onCloseListener) {
        this.mOnCloseListener = onCloseListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createView is the argument of setContentView, so it runs before any content is added.
        // That order keeps its requestWindowFeature call ahead of the content, as Android
        // requires.
        setContentView(createView());

        // The current window attributes are copied, set to fill the screen in both directions and
        // written back after the content is set.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    /**
     * Meant to be read after onOk. In folder mode with no file tapped it returns the current
     * directory. Otherwise it returns the absolute path of the tapped file, which must then be
     * set.
     */
    public String getSelectedFile() {
        if (mFolderSelectable && mSelectedFile == null) {
            return mPath;
        } else {
            return mSelectedFile.absolutePath;
        }
    }

    private View createView() {
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams mainLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);

        mFileNameEditText = new EditText(getContext());
        LinearLayout.LayoutParams nameEditTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mFileNameEditText.setLayoutParams(nameEditTextLayoutParams);
        mFileNameEditText.setText(mFile);
        mFileNameEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty text is ignored, so editing never makes mFile empty.
                        if (s.length() > 0) {
                            mFile = s.toString();
                        }
                    }
                }
        );
        mainLayout.addView(mFileNameEditText);

        mPathTextView = new TextView(getContext());
        LinearLayout.LayoutParams pathTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPathTextView.setLayoutParams(pathTextViewLayoutParams);
        mPathTextView.setText(mPath);
        mainLayout.addView(mPathTextView);


        mFileListView = new ListView(getContext());
        // The list gets a base height of 400 pixels plus weight 1. It therefore takes the vertical
        // space left over by the name field, the path label and the buttons.
        LinearLayout.LayoutParams listViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400, 1.0f);
        mFileListView.setLayoutParams(listViewLayoutParams);

        mainLayout.addView(mFileListView);

        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayout.setLayoutParams(layoutParams);

        mainLayout.addView(buttonLayout);

        // The borderless button style exists from Honeycomb on, and older versions get the default
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mOkButton = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        } else {
            mOkButton = new Button(getContext());
        }
        // Both buttons use weight 1, so they split the row equally.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        mOkButton.setLayoutParams(buttonLayoutParams);
        mOkButton.setText(android.R.string.ok);

        // OK starts disabled unless folders may be chosen, because no file is selected yet.
        mOkButton.setEnabled(mFolderSelectable);
        mOkButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is kept on OK, so getSelectedFile still answers inside
                        // onOk after the dismiss.
                        dismiss();
                        if (mOnCloseListener != null) {
                            mOnCloseListener.onOk();
                        }
                    }
                }
        );

        buttonLayout.addView(mOkButton);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCancelButton = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        } else {
            mCancelButton = new Button(getContext());
        }
        LinearLayout.LayoutParams cancelButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        mCancelButton.setLayoutParams(cancelButtonLayoutParams);
        mCancelButton.setText(android.R.string.cancel);

        mCancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is cleared first. cancel() also reaches any
                        // OnCancelListener given to the constructor, and then the close listener's
                        // onCancel runs.
                        mSelectedFile = null;
                        cancel();
                        if (mOnCloseListener != null) {
                            mOnCloseListener.onCancel();
                        }
                    }
                }
        );

        buttonLayout.addView(mCancelButton);

        mFileListAdapter = new FileListAdapter();

        mFileListView.setAdapter(mFileListAdapter);

        // With no stored title, the title bar is removed. Otherwise the stored title is passed on
        // to Dialog.
        if (mTitle == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTitle(mTitle);
        }

        return mainLayout;
    }

    public String getFile() {
        return mFile;
    }

    public FileDialog setFile(String mFile) {
        this.mFile = mFile;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Only stores the title. createView applies it, so it must be set before the dialog is first
     * shown.
     */
    public FileDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Row model made of an absolute path and a directory flag, with name as the part after the
     * last separator. "/sdcard/Download" gives "Download". The parent entry built from ".."
     * contains no separator, so lastIndexOf returns -1 and both name and path stay "..".
     */
    private class FileItem {
        String name;
        String absolutePath;
        boolean isDirectory;

        FileItem(String absolutePath, boolean isDirectory) {
            this.absolutePath = absolutePath;
            this.isDirectory = isDirectory;

            this.name = absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1);
        }

        /**
         * A null from listFiles, as for a missing or unreadable directory, yields an empty list.
         * Entries are sorted by lower-cased name, so upper and lower case do not split the order.
         * Names that start with a dot are skipped.
         */
        List<FileItem> listChildren() {
            List<FileItem> fileList = new ArrayList<>();

            File parent = new File(absolutePath);
            if (parent.listFiles() != null) {
                File[] subFiles = parent.listFiles();

                Arrays.sort(subFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                    }
                });

                for (File file : subFiles) {

                    if (!file.getName().startsWith(".")) {
                        fileList.add(new FileItem(file.getAbsolutePath(), file.isDirectory()));
                    }

                }
            }
            return fileList;
        }
    }

    private class FileListAdapter extends BaseAdapter {
        private List<FileItem> mFileList = new ArrayList<>();

        /**
         * This runs inside createView, so the first list shows mPath as it was set before
         * onCreate. A null mPath leaves the list empty.
         */
        public FileListAdapter() {
            if (mPath != null) {
                if (!mPath.equals(File.separator)) {
                    mFileList.add(new FileItem("..", true));
                }

                mFileList.addAll(new FileItem(mPath, true).listChildren());
            }
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ".." drops the last path segment and goes to the root when the only separator left is
         * the leading one: "/sdcard/Download" becomes "/sdcard", and "/sdcard" becomes "/". Any
         * other name is appended after a separator. The list is then rebuilt as in setPath and
         * scrolled back to the top.
         */
        private void navigate(String file) {
            if (file.equals("..")) {
                if (mPath.lastIndexOf(File.separator) == 0) {
                    mPath = File.separator;
                } else {
                    mPath = mPath.substring(0, mPath.lastIndexOf(File.separator));
                }
            } else {
                mPath = mPath + File.separator + file;
            }

            mFileList.clear();

            mPathTextView.setText(mPath);

            if (!mPath.equals(File.separator)) {
                mFileList.add(new FileItem("..", true));
            }

            mFileList.addAll(new FileItem(mPath, true).listChildren());

            mFileListAdapter.notifyDataSetChanged();
            mFileListView.setSelectionAfterHeaderView();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is built on every call, and convertView is not reused.
            final FileItem file = mFileList.get(position);

            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView iconImageView = new ImageView(parent.getContext());
            // The ".." entry is checked before the directory flag, because it is also marked as a
            // directory and must get the up icon instead.
            if (file.name.equals("..")) {
                // Icon für übergeordnetes Verzeichnis
                iconImageView.setImageResource(mFolderUpIcon);
            } else if (file.isDirectory) {
                // Icon für Verzeichnis
                iconImageView.setImageResource(mFolderIcon);
            } else {
                // Icon für Datei
                iconImageView.setImageResource(mFileIcon);
            }
            // setImageAlpha exists from Jelly Bean on. An alpha of 138 out of 255 draws the icon
            // partly transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iconImageView.setImageAlpha(138);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconImageView.setLayoutParams(layoutParams);
            layout.addView(iconImageView);


            TextView pathTextView = new TextView(parent.getContext());
            pathTextView.setText(file.name);

            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            pathTextView.setLayoutParams(textLayoutParams);
            pathTextView.setSingleLine(false);

            layout.addView(pathTextView);

            // The row whose absolute path matches the selection is drawn in the selected colours.
            // notifyDataSetChanged after a tap redraws every row, so the highlight moves to the
            // new row.
            if (mSelectedFile != null) {
                if (mSelectedFile.absolutePath.equals(file.absolutePath)) {
                    layout.setBackgroundColor(mFileSelectedBackgroundColor);
                    pathTextView.setTextColor(mFileSelectedColor);
                }
            }

            layout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Entering a directory drops the selection and resets OK to the
                            // folder-mode setting. Tapping a file enables OK, except that tapping
                            // the file already selected disables OK while that file stays selected
                            // and highlighted.
                            if (file.isDirectory) {
                                mSelectedFile = null;
                                navigate(file.name);
                                mOkButton.setEnabled(mFolderSelectable);
                            } else {
                                if (mSelectedFile != null && file.absolutePath.equals(mSelectedFile.absolutePath)){
                                    mOkButton.setEnabled(false);
                                } else {
                                    mOkButton.setEnabled(true);
                                }

                                mSelectedFile = file;
                                FileListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    }
            );

            return layout;
        }
    }

    /**
     * Callbacks run after the dialog has closed: onOk after dismiss, and onCancel after cancel.
     */
    public interface onCloseListener {
        void onOk();

        void onCancel();
    }
}
