/*
 * Base scene for ranking screens that asks the player for a name in a dialog and stores it. The
 * constructor halts the engine while init runs. startInput builds a one-line EditText capped at
 * MAX_LEN characters, and its OK handler writes the trimmed name through SPUtil before calling
 * kakuninJuni, an empty hook that subclasses override to act on the name. free clears the views
 * placed under baseBottom.
 */
package jp.telnono.shisen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

/**
 * 名前入力など、ランキング系画面で共通の処理を持つシーンです。
 *
 */
public class RekiSceneCommon extends SceneCommon implements AdapterView.OnItemClickListener {
	
	private String titleInput; // 名前入力ダイアログのタイトル文字列
	private EditText edNm; // 名前を入力するエディットテキスト

	private final static int MAX_LEN = 10; // 最大入力文字数
	private InputFilter[] filters = { new InputFilter.LengthFilter(MAX_LEN) };
	
	/**
	 * コンストラクタです。
	 * @param baseActivity このシーンが実装されているアクティビティーオブジェクト
	 */
	public RekiSceneCommon(final MultiSceneActivity baseActivity) {
		super(baseActivity);
		// The engine is stopped around init so that subclass setup runs without update ticks, then
		// it is started again.
		getBaseActivity().getEngine().stop();
		this.init();
		getBaseActivity().getEngine().start();
	}
	
	@Override
	public void init() {}

	@Override
	public void prepareSoundAndMusic() {}

	@Override
	protected void free() {
		super.free();
		
		// View changes must run on the Android UI thread, so the removal is posted there rather
		// than done on the calling thread.
		getBaseActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup layout = (ViewGroup)getBaseActivity().findViewById(R.id.baseBottom);
				layout.removeAllViews();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning false leaves every key event unconsumed.
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
	
	protected void startInput(String title, String nm) {
		this.titleInput = title;
		
		edNm = new EditText(getBaseActivity());
		edNm.setHint(getString(R.string.rs_inputNm_hint, MAX_LEN + ""));
		edNm.setText(nm);
		edNm.setLines(1);
		edNm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		edNm.setFilters(filters);

		new AlertDialog.Builder(getBaseActivity())
			.setTitle(titleInput)
			.setView(edNm)
			.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str = edNm.getText().toString().trim();
						edNm.setText(str);
						// An all-blank entry saves nothing, and the dialog simply closes.
						if (str.length() <= 0) {
							return;
						}
						SPUtil.getInstance(getBaseActivity()).setName(str);
						SPUtil.getInstance(getBaseActivity()).setNeedSendNm(true);
						SPUtil.getInstance(getBaseActivity()).save();
						
						// Rank 1 and the sending message go to the hook, which runs only after the
						// name has been saved and flagged for sending.
						kakuninJuni(1, getString(R.string.rs_inputNm_sending));
					}
				}
			)
			.setNegativeButton("Cancel", null)
			.create()
			.show();		
	}
	
	protected void kakuninJuni(int juni, String msg) {
	}
}
