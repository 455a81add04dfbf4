/*
 * Lets the user pick a secret question and edit its answer, then sends both to the server and, on
 * success, hands a refresh request back to the account screen. Question ids and list positions are
 * linked through the paired arrays `secretQuestionIndexes` and `secretQuestionsList` in
 * `ManageAccountActivity`. `onCreate` turns the incoming id into a position. The picker dialog
 * stores the choice only as the button text, and the submit step maps that text back to an id.
 */
package com.syvavex.base.manageaccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeQuestionActivity extends BaseActivity {
	
    Button questionButton;
    EditText answerEdit;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.change_question_layout);
		
		questionButton = (Button) findViewById(R.id.questionButton);
        answerEdit = (EditText) findViewById(R.id.answerEdit);
        
        Bundle extras = getIntent().getExtras();
        int questionId = extras.getInt(ManageAccountActivity.EXTRA_QUESTION);
        // Stays 0 when the incoming id is not in the table, so the first question is shown.
        // Otherwise id 5, for example, matches position 3 of {1, 3, 2, 5, 4}.
        int qInd = 0;
        
        for (int i = 0; i < ManageAccountActivity.secretQuestionIndexes.length; i++) {
        	if (ManageAccountActivity.secretQuestionIndexes[i] == questionId) {
        		qInd = i;
        		break;
        	}
        }
        answerEdit.setText(extras.getString(ManageAccountActivity.EXTRA_ANSWER));
        questionButton.setText(ManageAccountActivity.secretQuestionsList[qInd]);
        
        // Runs after `questionButton` is assigned, because the click listener and dialog callback
        // both use it.
        initPickers(qInd);
	}
	
	/**
	 * The dialog is built once with `checkedInd` preselected, and every later button press shows
	 * this same instance.
	 */
	private void initPickers(int checkedInd) {
				
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		final AlertDialog questionDialog = builder2
				.setSingleChoiceItems(ManageAccountActivity.secretQuestionsList, checkedInd, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button label is the only record of the choice; the submit step reads
						// it back.
						questionButton.setText(ManageAccountActivity.secretQuestionsList[which]);
						dialog.dismiss();
					}
				}).create();
		questionButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				questionDialog.show();
			}
		});
	}
	
	/**
	 * Runs the change_question action on a background task, with a wait dialog shown from start to
	 * finish.
	 */
	public void sumbitButtonClick(View v) {
		AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {

			ProgressDialog progressDialog;

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> resMap = null;
				Map<String, String> reqParams = new HashMap<String, String>();
				Integer question_id = null;
				// Reverse lookup by text. A label equal to `secretQuestionsList[2]` yields id 2,
				// because position 2 of the index table holds 2.
				for (int i = 0; i < ManageAccountActivity.secretQuestionsList.length; ++i) {
					if (ManageAccountActivity.secretQuestionsList[i].equals(questionButton.getText().toString())) {
						question_id = ManageAccountActivity.secretQuestionIndexes[i];
						break;
					}
				}
				reqParams.put("question_id", question_id.toString());
				reqParams.put("answer", answerEdit.getText().toString());

				// Any exception leaves `resMap` null, which `onPostExecute` reports with the
				// try-again message.
				try {
					resMap = ApiWrapper.requestAction("change_question", reqParams);
				} catch (Exception e) {
				}
				return resMap;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(ChangeQuestionActivity.this, null, getString(R.string.wait));
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				if (result != null) {
					// A code of 0 means success; any other code shows the server's descr text.
					if (Integer.parseInt(result.get("code")) == 0) {
						Intent intent = new Intent(ChangeQuestionActivity.this, ManageAccountActivity.class);
						// `ManageAccountActivity` reloads only when it gets RESULT_OK with this
						// extra set to true.
						intent.putExtra(ManageAccountActivity.EXTRA_ACTIVITY_REFRESH, true);
						setResult(Activity.RESULT_OK, intent);
				        finish();
					} else MessageBox.show(ChangeQuestionActivity.this, R.string.error, result.get("descr"));
				} else MessageBox.show(ChangeQuestionActivity.this, R.string.error, R.string.try_again);
			}
		};
		async.execute();
	}
}
