package emojiedit;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * The text watcher AppHelper kind 6 adds to an EditText (emoji2's EmojiTextWatcher,
 * package-private there). No emoji processing is set up in this app, so edits pass unchanged.
 */
public final class EditTextWatcher implements TextWatcher
{
	public final EditText editText;

	public EditTextWatcher( EditText editText )
	{
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after )
	{
	}

	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count )
	{
	}

	@Override
	public void afterTextChanged( Editable s )
	{
	}
}
