/*
 * Places a text field driven from native code on a display's window. It is an EditText inside a
 * full-window KeyboardLayout, shown at a rectangle the engine supplies and filled from the text,
 * placeholder, colours, size and keyboard settings stored here. Each instance registers itself
 * with WindowRegistry under its display id, which lets the static showKeyboard find its editor.
 * The editor is held weakly and rebuilt by init when it has been collected or the display's
 * context has changed. show positions and focuses it and saves the rectangle, hide drops focus and
 * the keyboard, and reload restores from the saved state once show has run.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class TextInputCallback {

	public TextInputCallback(long displayId, float text_size)
	{
		mTextSize = text_size;
		mDisplayID = displayId;
		Context c = WindowRegistry.getContext(mDisplayID);
		// The context seen now is remembered so that init can tell when the window's context has
		// changed.
		mSaveContext = new WeakReference<Context>(c);
		WindowRegistry.setCallback(mDisplayID, this);
	}
	
	/**
	 * Returns false when the display has no context. mEditorRef is set before setKeyboardType so
	 * the stored type reaches the new editor, which starts hidden until show or reload.
	 */
	private boolean createEditText()
	{
		Context c = WindowRegistry.getContext(mDisplayID);
		if (c == null) {
			return false;
		}
        RelativeLayout layout = new KeyboardLayout(this, c);
        InputEditText editor = new InputEditText(c);
		mEditorRef = new WeakReference<InputEditText>(editor);
        editor.setVisibility(View.GONE);
        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);
        setKeyboardType(mKeyboardType);
        layout.addView(editor);
        WindowRegistry.addView(mDisplayID, layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

        editor.addTextChangedListener(mTextWatcher);
        editor.setOnEditorActionListener(new EditorActionListener(this));
        editor.setOnKeyListener(new BackKeyListener(this));
        return true;
	}
 

	/**
	 * Maps the engine's return-key codes 0 to 3 to IME actions, so 2 becomes IME_ACTION_NEXT; any
	 * other value falls back to unspecified.
	 */
	static int cvtReturnType(int type)
	{
		switch (type) {
		case return_key_default:
			return EditorInfo.IME_ACTION_UNSPECIFIED;
		case return_key_done:
			return EditorInfo.IME_ACTION_DONE;
		case return_key_next:
			return EditorInfo.IME_ACTION_NEXT;
		case return_key_search:
			return EditorInfo.IME_ACTION_SEARCH;
		}
		return EditorInfo.IME_ACTION_UNSPECIFIED;
	}

	final InputEditText editor() { return (mEditorRef == null) ? null : mEditorRef.get(); }

	/**
	 * Rebuilds the editor when the weak reference was cleared or the context differs from the
	 * saved one, then reapplies size and colours. It returns false only when no context is
	 * available.
	 */
	private boolean init()
	{
		Context c = WindowRegistry.getContext(mDisplayID);
		if (editor() == null || (mSaveContext.get() != c)) {
			if (!createEditText())
				return false;
			mSaveContext = new WeakReference<Context>(c);
		}

		updateVisuals(editor());
		return true;
	}
	
	/**
	 * Uses weighted luminance 0.299 R + 0.587 G + 0.114 B, scaled to 0..1. Black gives darkness 1
	 * and white 0; pure red gives 1 - 0.299 = 0.701, so red text counts as dark.
	 */
	private boolean isColorDark(int color)
	{
	   double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
	    return darkness > 0.5;
	}
	
	/**
	 * On Bosch displays the keyboard is never shown, but it is always hidden on request.
	 * restartInput makes an already bound IME pick up new options and input type.
	 */
	public static void showKeyboard(long display_id, boolean visible) {
		TextInputCallback inst = WindowRegistry.getCallback(display_id);
		if (inst != null)
		{
			EditText text = inst.editor();
			if (text != null) {
				Context context = WindowRegistry.getContext(display_id);
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (visible) {
					if (!WindowRegistry.isBoschDisplay(display_id)) {
						if (mgr.isActive(text))
							mgr.restartInput(text);
						mgr.showSoftInput(text, InputMethodManager.SHOW_FORCED);
					}
				}
				else
				{
					mgr.hideSoftInputFromWindow(text.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * Each property is set only when it differs from the editor's current one, which avoids
	 * needless view updates.
	 */
	private void updateVisuals(InputEditText editor)
	{
		if (editor.getTextSize() != mTextSize) // floating error
			editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		if (editor.getCurrentTextColor() != mTextColor) {
			editor.setTextColor(mTextColor);
			InputEditText.applyTextColor(editor, mTextColor);
		}

		if (editor.getCurrentHintTextColor() != mHintColor) {
			editor.setHintTextColor(mHintColor);
		}
	}

	/**
	 * Detaches the editor, then its KeyboardLayout from the window, and drops the reference so the
	 * next init creates a fresh editor.
	 */
	public void clean() {
		InputEditText editor = editor();
		if (editor != null) {
			ViewGroup parent = (ViewGroup) editor.getParent();
			parent.removeView(editor);
			if (parent.getParent() instanceof ViewGroup) {
				ViewGroup grandParent = (ViewGroup) parent.getParent();
				grandParent.removeView(parent);
			}
			mEditorRef = null;
		}
	}
	
	public int getKeyboardType() {
		return mKeyboardType;
	}

	public String getPlaceholder() {
		return mPlaceHolder;
	}
	
	public int getReturnKey() {
		return mReturnType;
	}
	
	public String getText() {
		return mText;
	}
	
	public void hide() {
		// Clearing mFocused also keeps the editor hidden on a later reload.
		mFocused = false;	
		showKeyboard(mDisplayID, false);
		InputEditText editor = editor();
		if (editor != null) {
			editor.setVisibility(View.GONE);
		}
	}
	public boolean isDone() {
		return mDone;
	}

	public boolean isVisible() {
		InputEditText editor = editor();
		return editor != null && editor.getVisibility()==View.VISIBLE;
	}

	public void reload() {
		// Nothing is restored until show has saved a rectangle.
		if (mSavedRect == null)
			return;
		
		if (!init())
			return;
		
		InputEditText editor = editor();
		updateVisuals(editor);

		editor.setText(mText);
		editor.setSelection(mText.length());
		editor.setHint(mPlaceHolder);
		
		// IME_FLAG_NO_EXTRACT_UI keeps the IME from opening its full-screen extract editor.
		// Bosch displays drop it and put a white background behind dark text.
		int options = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		if (WindowRegistry.isBoschDisplay(mDisplayID)) {
			options = 0;
			editor.setBackgroundColor(isColorDark(mTextColor) ? Color.WHITE : Color.TRANSPARENT);
		}
		else {
			editor.setOnTouchListener(null);
			editor.setOnFocusChangeListener(null);
			editor.setBackgroundColor(Color.TRANSPARENT);
		}

		editor.setImeOptions(options | cvtReturnType(mReturnType));
		editor.setWidth(mSavedRect.width());
		editor.setHeight(mSavedRect.height());
		setKeyboardType(mKeyboardType);

		// Only a field that was focused when last shown becomes visible again and gets the
		// keyboard.
		editor.setVisibility(mFocused ? View.VISIBLE : View.GONE);
		if (mFocused) {
			editor.requestFocus();
			showKeyboard(mDisplayID, mFocused);
		}

		RelativeLayout.LayoutParams cur_params = (RelativeLayout.LayoutParams) editor.getLayoutParams();
		cur_params.leftMargin = mSavedRect.left;
		cur_params.topMargin = mSavedRect.top;
		cur_params.height = mSavedRect.height();
		cur_params.width = mSavedRect.width();
		editor.setLayoutParams(cur_params);
	}

	/**
	 * Marking done hides the field and its keyboard; clearing the flag leaves the view as it is.
	 */
	public void setDone(boolean mDone) {
		this.mDone = mDone;
		if (mDone)
			hide();
	}

	public void setKeyboardType(int keyboard_type) {
		mKeyboardType = keyboard_type;
		InputEditText editor = editor();
		// Type 0 is text with sentence capitalisation, and any other value gives a number
		// keyboard. With no editor yet, the type is only stored.
		if (editor != null)
			editor.setInputType(mKeyboardType == 0 ? (EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES) : InputType.TYPE_CLASS_NUMBER);
	}

	public void setPlaceholder(String placeholder) {
		mPlaceHolder = placeholder;
	}

	public void setReturnKey(int return_key) {
		mReturnType = return_key;
	}
	
	public void setStyle(int text_color, int placeholder_color, float font_size) {
		InputEditText editor = editor();
		mTextSize = font_size;
		mTextColor = Callback.from_rgba_int(text_color);
		mHintColor = Callback.from_rgba_int(placeholder_color);
		// Stored values reach a hidden editor on its next init, show or reload.
		if (editor != null && editor.isShown()) 
			updateVisuals(editor);
	}

	public void setText(String text) {
		mText = text;
		InputEditText editor = editor();
		// While the editor is hidden only mText changes; show copies it in later because it
		// differs from the editor's text.
		if (editor != null && editor.isShown())  {
			editor.setText(mText);
			editor.setSelection(mText.length());
		}
	}

	public void show(int x1, int y1, int x2, int y2) {	
		
		if (!init())
			return;

		// The done flag is reset only when the field was not already visible, so repeated show
		// calls while editing keep it.
		if (!isVisible()) 
			mDone = false;
		
		// The corners may come in any order: (100, 50) and (20, 80) give x 20, y 50, w 80 and h
		// 30.
		int x = Math.min(x1, x2);
		int w = Math.abs(x2 - x1);
		int y = Math.min(y1, y2);
		int h = Math.abs(y2 - y1);

		InputEditText editor = editor();
		updateVisuals(editor);
		if (!mText.equals(editor.getText().toString()))  {
			editor.setText(mText);
			editor.setSelection(mText.length());
		}
		if (!mPlaceHolder.equals(editor.getHint())) {
			editor.setHint(mPlaceHolder);
		}

		int options = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		if (WindowRegistry.isBoschDisplay(mDisplayID)) {
			// On Bosch displays the box is inset bosch_offset px top and bottom, so h=30 becomes 10.
			y += bosch_offset;
			h -= 2 * bosch_offset;
			options = 0;
			editor.setBackgroundColor(isColorDark(mTextColor) ? Color.WHITE : Color.TRANSPARENT);
		}
		else {
			editor.setOnTouchListener(null);
			editor.setOnFocusChangeListener(null);
			editor.setBackgroundColor(Color.TRANSPARENT);
		}

		options |= cvtReturnType(mReturnType);
		boolean opts_changed = false;
		if (editor.getImeOptions() != options) {
			editor.setImeOptions(options);
			opts_changed = true;
		}

		if (editor.getWidth() != w) {
			editor.setWidth(w);
		}
		if (editor.getHeight() != h) {
			editor.setHeight(h);
		}

		if (editor.getVisibility() != EditText.VISIBLE) {
			editor.setVisibility(EditText.VISIBLE);
		}

		// Focus and the keyboard are requested again only when the IME options changed, so that
		// the IME picks them up, or when the editor has lost focus.
		if (opts_changed || !editor.hasFocus()) {
			mFocused = true;
			editor.requestFocus();
		
			showKeyboard(mDisplayID, true);
		}
		
		// Saved after the inset applied for isBoschDisplay, so reload reuses the adjusted
		// rectangle.
		mSavedRect = new Rect(x, y, x + w, y + h);

        RelativeLayout.LayoutParams cur_params = (RelativeLayout.LayoutParams) editor.getLayoutParams();
        
        // Layout params are reassigned only when they change, which avoids a relayout on every
        // call.
        if(cur_params.leftMargin != x || cur_params.topMargin != y || cur_params.height != h || cur_params.width != w){
        	cur_params.leftMargin = x;
    		cur_params.topMargin = y;
    		cur_params.height = h;
    		cur_params.width = w;
    		editor.setLayoutParams(cur_params);
        }
	} 
	
	/**
	 * Pixels, since updateVisuals applies the size with COMPLEX_UNIT_PX.
	 */
	private float mTextSize = 12.0f;
	private int mTextColor = Color.BLACK;
	private int mHintColor = Color.LTGRAY;

	private Rect mSavedRect;
	/**
	 * Starts empty so show can compare it with the editor's text before any setText.
	 */
	String mText = "";
	private String mPlaceHolder = "";
	
	private static final int return_key_default = 0;
	private static final int return_key_done = 1;
	private static final int return_key_next = 2;
	private static final int return_key_search = 3;

	private static final int bosch_background_dark = 0;
	private static final int bosch_background_light = 0xFFFFFFFF;
	private static final int bosch_offset = 10;
	private int mKeyboardType;
	int mReturnType;
	boolean mDone;
	private boolean mFocused;
	private TextWatcher mTextWatcher = new TextChangeWatcher(this);
	private WeakReference<Context> mSaveContext;
	private WeakReference<InputEditText> mEditorRef;
	long mDisplayID;
}
