/*
 * Shows the app language as a single-choice list built from two parallel string arrays: entries
 * for the labels and values for the codes. onCreate fills the arrays and reads the saved "lang"
 * preference before onCreateDialog uses them. Picking a different language saves it, applies it
 * through the application object, and resumes the intro in the host MainIntroActivity. The dialog
 * then closes in every case.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordafen.metro.kyiv.R;

/** Dialog fragment for the application language selection dialog. */
public class LanguageDialogFragment extends DialogFragment
{
	private CharSequence[] entries;
	private CharSequence[] values;
	private String selectedLang;
	private int selectedIndex;
	public MyApplication app;
	
	/**
	 * Returns -1 when the saved language is missing from values, and that leaves no item checked
	 * in the list.
	 */
	private int currentLangIndex(){
		return indexOfLang(selectedLang);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder prefBuilder = new AlertDialog.Builder(getActivity());
		prefBuilder.setTitle(getString(R.string.action_settings));
		// A null text adds no positive button.
		prefBuilder.setPositiveButton(null, null);
		this.selectedIndex = currentLangIndex();
		prefBuilder.setSingleChoiceItems(entries, selectedIndex, itemClickListener);
		return prefBuilder.create();
	}

	/**
	 * Scans from the end, so a duplicated value resolves to its last index. A null language or
	 * null array gives -1.
	 */
	public int indexOfLang(String lang){
		if (lang != null && values != null)
			for (int i = values.length - 1; i >= 0; --i)
				if (values[i].equals(lang))
					return i;
		return -1;
	}

	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		app = (MyApplication) getActivity().getApplicationContext();
		entries = getResources().getStringArray(R.array.listArray);
		values = getResources().getStringArray(R.array.listValues);
		// The default "" matches no value, so a language that was never saved shows no checked
		// item.
		selectedLang = MyApplication.prefs.getString("lang", "");
	}
	
	/** Click listener for the list entries. */
	DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Tapping the item that is already checked only dismisses the dialog.
			if(selectedIndex != which) {
				selectedIndex = which;
				selectedLang = values[selectedIndex].toString();
				// commit writes synchronously, so the new language is stored before setLanguage
				// and resumeIntro run.
				MyApplication.prefsEditor.putString("lang", selectedLang).commit();
				((MyApplication)getActivity().getApplicationContext()).setLanguage(selectedLang);
				((MainIntroActivity)getActivity()).resumeIntro();
			}
			dialog.dismiss();
		}
	};
}
