package jp.telnono.shisen;

import android.content.Context;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.andengine.engine.Engine;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.CameraScene;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.BitmapFont;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.adt.color.Color;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class SceneCommon extends KeyListenScene {
	
	/**
	 * Fields of the last successful sendAdd or sendAdd2 reply, split on "&". It is null after
	 * clearRetsAdd, and every ariRets* check is false while it is null, so the getters return 0,
	 * or -1 for getRetsStgAd.
	 */
	private String[] retsAdd;
	/**
	 * Count byte read from the reply in sendGetStg and sendGetMon; shutoku uses it to work out the
	 * number of the last fetched file.
	 */
	protected int getSuuAll;
	/**
	 * True while the open popup has no buttons; selectedPopupTap does nothing unless it is set.
	 */
	private boolean isOnlyTap;
	/**
	 * Id of the popup opened last; the close and tap callbacks pass it to selectedPopup, and
	 * popupIs compares against it.
	 */
	private String idPopup;
	/**
	 * Bitmap fonts come from .fnt assets through loadFontPoint, loadFontScore and loadFontHead,
	 * and free releases them.
	 */
	protected BitmapFont fontPoint;
	protected BitmapFont fontScore;
	protected BitmapFont fontHead;
	/**
	 * fontNormal draws all popup and button text, so loadFontNormal must run before the first
	 * popup or textOnBtn call.
	 */
	protected Font fontNormal;
	protected Font fontSmall;
	/**
	 * Results of getMonInf: false as the request starts and true only when sendMonInf returned no
	 * error; winMoninf and suuMoninf then hold the second and third comma fields of the reply.
	 */
	protected boolean okMoninf;
	protected int winMoninf;
	protected int suuMoninf;
	
	/**
	 * Third field of a successful sendPast1 reply; it keeps its old value when that field is
	 * missing or not a number.
	 */
	protected int retPast1;
	
	/**
	 * Volume step of 0.25 and five levels, so level indices 0 to 4 stand for volumes 0, 0.25, 0.5,
	 * 0.75 and 1.0.
	 */
	private static final float VOL_ZOUGEN = 1f / 4f;
	private static final int VOL_DANKAI = 5;
	
	/**
	 * Subtracted from the reply length in ariRetsStgs before testing whether a stage page pair
	 * fits.
	 */
	private static final int SUU_AFTER_STG = 15;
	
	/**
	 * Tag that lets delBtnSound find and detach the sound button by tag alone.
	 */
	private static final int TAG_BTN_SOUND = 9999;
	
	public SceneCommon(MultiSceneActivity activity) {
		super(activity);
		// Starts with no stored reply, so every ariRets* check is false until a send succeeds.
		clearRetsAdd();
	}
	
	/**
	 * These overloads pass to the activity's Context.getString, which fills the given strings into
	 * the resource's format placeholders in order.
	 */
	protected String getString(int resId) {
		return getBaseActivity().getString(resId);
	}
	
	protected String getString(int resId, String str1) {
		Util.log("SceneCommon#getString id=" + resId + " str1=" + str1);
		return getBaseActivity().getString(resId, str1);
	}
	
	protected String getString(int resId, String str1, String str2) {
		return getBaseActivity().getString(resId, str1, str2);
	}
	
	protected String getString(int resId, String str1, String str2, String str3) {
		return getBaseActivity().getString(resId, str1, str2, str3);
	}
	
	protected String getString(int resId, String str1, String str2, String str3, String str4) {
		return getBaseActivity().getString(resId, str1, str2, str3, str4);
	}
	
	@Override
	public void stopMusic() {
		// Pauses rather than releases the BGM, so restartMusic can resume it through restartBgm.
		getBaseActivity().getResourceUtil().pauseBgm();
	}
	
	@Override
	public void restartMusic() {
		getBaseActivity().getResourceUtil().restartBgm();
	}
	
	/**
	 * Each call builds a new BitmapFont from the asset and loads it into the field; free later
	 * releases it through unloadBitmapFont.
	 */
	protected void loadFontPoint() {
		fontPoint = new BitmapFont(getBaseActivity().getTextureManager(),
				getBaseActivity().getAssets(), "font/pt1.fnt");
		fontPoint.load();
	}
	
	protected void loadFontScore() {
		fontScore = new BitmapFont(getBaseActivity().getTextureManager(),
				getBaseActivity().getAssets(), "font/sc3.fnt");
		fontScore.load();
	}
	
	protected void loadFontHead() {
		fontHead = new BitmapFont(getBaseActivity().getTextureManager(),
				getBaseActivity().getAssets(), "font/head1.fnt");
		fontHead.load();
	}
	
	/**
	 * The texture has to be loaded through the texture manager and the font through the font
	 * manager before any Text can use it; here that is a 40 px bold white face in a 512 by 768
	 * atlas.
	 */
	protected void loadFontNormal() {
		BitmapTextureAtlas fontTexture =
				new BitmapTextureAtlas(getBaseActivity().getTextureManager(),
						512, 768, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		fontNormal = new Font(getBaseActivity().getFontManager(), fontTexture,
				Typeface.DEFAULT_BOLD, 40, true, Color.WHITE);
		getBaseActivity().getTextureManager().loadTexture(fontTexture);
		getBaseActivity().getFontManager().loadFont(fontNormal);
	}
	
	/**
	 * Same steps as loadFontNormal, with a 28 px regular face in a 512 by 512 atlas.
	 */
	protected void loadFontSmall() {
		BitmapTextureAtlas fontTexture =
				new BitmapTextureAtlas(getBaseActivity().getTextureManager(),
						512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		fontSmall = new Font(getBaseActivity().getFontManager(), fontTexture,
				Typeface.DEFAULT, 28, true, Color.WHITE);
		getBaseActivity().getTextureManager().loadTexture(fontTexture);
		getBaseActivity().getFontManager().loadFont(fontSmall);
	}
	
	/**
	 * Skips a font that was never loaded; unloads the font and then its page textures, and leaves
	 * the field set.
	 */
	private void unloadBitmapFont(BitmapFont font) {
		if (font != null) {
			font.unload();
			font.unloadTextures();
		}
	}
	
	/**
	 * The three bitmap fonts keep their references, while fontNormal and fontSmall are set to null
	 * so a second call skips them.
	 */
	private void unloadFonts() {
		unloadBitmapFont(fontPoint);
		unloadBitmapFont(fontScore);
		unloadBitmapFont(fontHead);
		if (fontNormal != null) {
			fontNormal.unload();
			fontNormal = null;
		}
		if (fontSmall != null) {
			fontSmall.unload();
			fontSmall = null;
		}
	}
	
	/**
	 * Takes the scene off touch input, resets and removes every update handler, drops entity
	 * modifiers, and queues font unloading on the engine's update thread.
	 */
	protected void free() {
		setOnSceneTouchListener(null);
		// The matcher resets each handler it sees and returns true, so every handler is removed.
		unregisterUpdateHandlers(new IUpdateHandler.IUpdateHandlerMatcher() {
			@Override
			public boolean matches(IUpdateHandler pObject) {
				pObject.reset();
				return true;
			}
		});
		clearEntityModifiers();
		clearUpdateHandlers();
		// If posting to the update thread throws, the trace is printed and the fonts stay loaded.
		try {
			getBaseActivity().runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					unloadFonts();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the SPUtil singleton; the setting handlers below call this or SPUtil.save after each
	 * change.
	 */
	protected void save() {
		SPUtil.getInstance(getBaseActivity()).save();
	}
	
	public void openUrl(String _url) {
		Util.log("SceneCommon#openUrl", _url);
		Util.openUrl(getBaseActivity(), _url);
	}
	
	public ButtonSprite getBtn() {
		return getBtn("btn_base0");
	}
	
	/**
	 * Uses nameBtnBase + ".png" as the normal image and nameBtnBase + "_p.png" as the pressed one,
	 * falling back to btn_base0 on null; popup passes btn_base1 for selected buttons.
	 */
	public ButtonSprite getBtn(String nameBtnBase) {
		if (nameBtnBase == null) nameBtnBase = "btn_base0";
		ButtonSprite result = getBaseActivity().getResourceUtil().getButtonSprite(
				nameBtnBase + ".png", nameBtnBase + "_p.png");
		// Rotates by +15, -25, +15 and -5 degrees over 0.1 + 0.2 + 0.2 + 0.1 = 0.6 seconds; the
		// sum is 0, so the button ends at its starting angle.
		result.registerEntityModifier(new SequenceEntityModifier(
				new RotationByModifier(0.1f, 15f),
				new RotationByModifier(0.2f, -25f),
				new RotationByModifier(0.2f, 15f),
				new RotationByModifier(0.1f, -5f)
			));
		return result;
	}
	
	/**
	 * Disabled look: a plain Sprite at half alpha with no click listener, and popup never
	 * registers it as a touch area, so it cannot be pressed.
	 */
	public Sprite getMukouBtn(String nameBtnBase) {
		if (nameBtnBase == null) nameBtnBase = "btn_base0";
		Sprite result = getBaseActivity().getResourceUtil().getSprite(
				nameBtnBase + ".png");
		result.setAlpha(0.5f);
		return result;
	}
	
	public Text textOnBtn(IEntity btn, String text) {
		// For the "zh" language a label over 8 characters keeps its first 7 plus an ellipsis, so a
		// 10-character label becomes 8 characters.
		if (getString(R.string.lang).equals("zh") && text.length() > 8) {
			text = text.substring(0, 7) + "…";
		}
		
		// The black shadow copy is attached before the main text so the main text is drawn over
		// it; only the main Text is returned.
		Text textShadow = new Text(0, 0, fontNormal, text,
				getBaseActivity().getVertexBufferObjectManager());
		// Centred on the button like the main text but offset by +1 in x and -1 in y.
		textShadow.setPosition(btn.getWidth() / 2f + 1f, btn.getHeight() / 2f - 1f);
		textShadow.setColor(Color.BLACK);
		btn.attachChild(textShadow);
		
		Text textMain = new Text(0, 0, fontNormal, text,
				getBaseActivity().getVertexBufferObjectManager());
		textMain.setPosition(btn.getWidth() / 2f, btn.getHeight() / 2f);
		btn.attachChild(textMain);
		
		return textMain;
	}
	
	/**
	 * An empty message array sends the layout into the no-message branch, centring the buttons
	 * around H2.
	 */
	public void popup(final String id, String[] btns, boolean okClose) {
		popup(id, new String[0], btns, okClose, 0, null);
	}
	
	public void popup(final String id, String msg, String[] btns, boolean okClose) {
		popup(id, new String[] { msg }, btns, okClose, 0, null);
	}
	
	public void popup(final String id, String msg, String[] btns, boolean okClose,
			boolean[] disabled) {
		popup(id, new String[] { msg }, btns, okClose, 0, disabled);
	}
	
	public void popup(final String id, String[] msgs, String[] btns,
			boolean okClose, int wActual, boolean[] disabled) {
		popup(id, msgs, btns, okClose, wActual, disabled, null);
	}
	
	/**
	 * Fills the defaults: isShowOk false, messages centred on H2, scale 1.0, one column below six
	 * buttons, and the fading background.
	 */
	public void popup(final String id, String[] msgs, final String[] btns,
			boolean okClose, int wActual, boolean[] disabled, boolean[] selected) {
		popup(id, msgs, btns, okClose, wActual, disabled, false,
				MainActivity.H2, 1.0f, selected, false);
	}
	
	public void popup(final String id, final String[] msgs, final String[] btns,
			boolean okClose, int wActual, boolean[] disabled, boolean isShowOk,
			int hMesTop, float expandX, boolean[] selected, boolean openMsg2Text) {
		popup(id, msgs, btns, okClose, wActual, disabled, isShowOk,
				hMesTop, expandX, selected, openMsg2Text, false);
	}
	
	/**
	 * Builds a modal CameraScene with a full-screen black rectangle rProg that holds the buttons,
	 * optional close button and message lines. A pressed button calls selectedPopup(id, index,
	 * label), the close button calls selectedPopupClose (cd -1), and a button-less popup turns any
	 * tap into selectedPopupTap (cd 0).
	 */
	public void popup(final String id, final String[] msgs, final String[] btns,
			boolean okClose, int wActual, boolean[] disabled, boolean isShowOk,
			int hMesTop, float expandX, boolean[] selected, boolean openMsg2Text,
			boolean noFade) {
		
		// Stored first so the close and tap callbacks, and popupIs, see this popup's id.
		idPopup = id;
		
		final Engine engine = getBaseActivity().getEngine();
		final CameraScene scene2 = new CameraScene(engine.getCamera());
		Rectangle rProg = new Rectangle(0, 0,
				getBaseActivity().getEngine().getCamera().getWidth(),
				getBaseActivity().getEngine().getCamera().getHeight(),
				getBaseActivity().getVertexBufferObjectManager());
		rProg.setColor(0f, 0f, 0f);
		// With noFade the backdrop is fully transparent; otherwise its alpha goes from 0.5 to 0.7
		// over 0.3 seconds.
		if (noFade) {
			rProg.setAlpha(0f);
		} else {
			rProg.registerEntityModifier(new AlphaModifier(0.3f, 0.5f, 0.7f));
		}
		// Placing the centre of the camera-sized rectangle at (W2, H2) makes it cover the whole
		// camera.
		rProg.setPosition(MainActivity.W2, MainActivity.H2);
		
		if (btns != null) {
			int xUnit = MainActivity.W2;
			int xBtn;
			int yBtn;
			// Without messages, or with isShowOk, buttons are laid around H2; with messages they
			// are stacked up from y 70 so the text can sit above them.
			if (msgs == null || msgs.length == 0 || isShowOk) {
				if (!openMsg2Text) {
					// Six or more buttons always switch to two columns, even when the caller
					// passed false.
					openMsg2Text = btns.length >= 6 ? true : false;
				}
				if (openMsg2Text) {
					// Two columns, for example 6 buttons: yBtn = H2 + 120*5/4 = H2 + 150, rows at
					// H2+150, H2+30 and H2-90, left column at W2/2+40 and the right one xUnit =
					// W2-80 further along.
					xBtn = MainActivity.W2 / 2 + 40;
					yBtn = MainActivity.H2 + 120 * (btns.length - 1) / 4;
					xUnit -= 80;
				} else {
					// One column, for example 3 buttons: yBtn = H2 + 120*2/2, giving rows at
					// H2+120, H2 and H2-120.
					xBtn = MainActivity.W2;
					yBtn = MainActivity.H2 + 120 * (btns.length - 1) / 2;
				}
			} else {
				if (!openMsg2Text) {
					openMsg2Text = btns.length >= 6 ? true : false;
				}
				int suu;
				if (openMsg2Text) {
					// Buttons sit in the strip to the right of wActual, which is the whole width
					// when wActual is 0; in two columns the first column is a quarter of the way
					// across that strip.
					xBtn = wActual + (MainActivity.W - wActual) / 4;
					// Number of rows above the bottom one: 6 buttons in two columns give (5 >> 1)
					// = 2, so 3 rows.
					suu = (btns.length - 1) >> 1;
				} else {
					xBtn = wActual + (MainActivity.W - wActual) / 2;
					suu = btns.length - 1;
				}
				// The last row always lands on y 70; for 3 buttons in one column yBtn = 70 + 240 =
				// 310, then 190 and 70.
				yBtn = 70 + 120 * suu;
				// With a message column, xUnit is half the strip width; without one the hMesTop
				// argument is replaced by the midpoint between the first button row and H, for
				// example (H - 310)/2 + 310.
				if (wActual > 0) {
					xUnit = (MainActivity.W - wActual) / 2;
				} else {
					hMesTop = (MainActivity.H - yBtn) / 2 + yBtn;
				}
			}
			
			for (int i = 0; i < btns.length; i++) {
				final String _btnName = btns[i];
				
				String nameBtnBase = null;
				// A selected button uses btn_base1 in place of the default base image.
				if (selected != null && selected[i]) {
					nameBtnBase = "btn_base1";
				}
				
				Sprite btn;
				// Disabled buttons still show their label but get neither a listener nor a touch
				// area.
				if (disabled != null && disabled[i]) {
					btn = getMukouBtn(nameBtnBase);
				} else {
					// Copies the loop index so each listener reports its own button position.
					final int cd = i;
					btn = getBtn(nameBtnBase);
					((ButtonSprite)btn).setOnClickListener(new ButtonSprite.OnClickListener() {
						@Override
						public void onClick(ButtonSprite pButtonSprite,
								float pTouchAreaLocalX, float pTouchAreaLocalY) {
							selectedPopup(id, cd, _btnName);
						}
					});
					
					// Touch areas go on scene2, since only the child scene receives touches while
					// the popup is open.
					scene2.registerTouchArea(btn);
				}
				
				textOnBtn(btn, btns[i]);
				
				btn.setPosition(xBtn, yBtn);
				rProg.attachChild(btn);
				
				// In two columns an even index moves right by xUnit and an odd one moves back left
				// and down one 120-unit row, so buttons fill rows in pairs.
				if (openMsg2Text) {
					if (i % 2 == 0) {
						xBtn += xUnit;
					} else {
						xBtn -= xUnit;
						yBtn -= 120;
					}
				} else {
					yBtn -= 120;
				}
			}
			
			isOnlyTap = false;
		} else {
			isOnlyTap = true;
			// With no buttons, any touch on the popup scene becomes selectedPopupTap, which
			// reports cd 0 with an empty label.
			scene2.setOnSceneTouchListener(new IOnSceneTouchListener() {
				@Override
				public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
					selectedPopupTap();
					return true;
				}
			});
			scene2.registerTouchArea(scene2);
		}
		
		// The close button is scaled by 1.5 and placed at (W - width, H - height) using its
		// unscaled size; tag -1 is what ariClose looks for.
		if (okClose) {
			ButtonSprite btnClose = getBaseActivity().getResourceUtil().getButtonSprite("btn_close.png", "btn_close_p.png");
			btnClose.setOnClickListener(new ButtonSprite.OnClickListener() {
				@Override
				public void onClick(ButtonSprite pButtonSprite,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					selectedPopupClose();
				}
			});
			btnClose.setScaleX(1.5f);
			btnClose.setScaleY(1.5f);
			final float _xClose = MainActivity.W - btnClose.getWidth();
			final float _yClose = MainActivity.H - btnClose.getHeight();
			btnClose.setPosition(_xClose, _yClose);
			rProg.attachChild(btnClose);
			btnClose.setTag(-1);
			scene2.registerTouchArea(btnClose);
		}
		
		// xMsg is the centre of the wActual strip or of the screen; when wActual is 0 it becomes W
		// so it can serve as the wrap width.
		if (msgs != null) {
			int xMsg;
			if (wActual > 0) {
				xMsg = wActual / 2;
			} else {
				xMsg = MainActivity.W2;
				wActual = MainActivity.W;
			}
			// With 3 messages msgs[2] gets hMesTop-100, msgs[1] hMesTop and msgs[0] hMesTop+100;
			// with 2, (1/2)*100 is 0 in integer maths, so msgs[1] gets hMesTop and msgs[0]
			// hMesTop+100.
			int yMessage = hMesTop - ((msgs.length - 1) / 2 * 100);
			for (int i=msgs.length-1; i>=0; i--) {
				// A null entry is skipped before yMessage advances, so the next message takes its
				// slot and no gap is left.
				if (msgs[i] == null) continue;
				
				// Only the first "@" splits the line; the icon ic_menu2.png goes between the two
				// parts, and any later "@" stays in the second part.
				int pmIx = msgs[i].indexOf("@");
				
				if (pmIx >= 0) {
					String msgFirst = msgs[i].substring(0, pmIx);
					String msgSecond = msgs[i].substring(pmIx + 1);
					
					Text textFirst = addMsg1(rProg, msgFirst, xMsg, yMessage, wActual, expandX, HorizontalAlign.LEFT, false);
					Text textSecond = addMsg1(rProg, msgSecond, xMsg, yMessage, wActual, expandX, HorizontalAlign.LEFT, false);
					
					Sprite icon = getBaseActivity().getResourceUtil().getSprite("ic_menu2.png");
					rProg.attachChild(icon);
					
					// xStart is the margin that centres the total width wWords inside rProg; it
					// then grows by the width of each piece in turn, so the text, the icon and the
					// text follow each other left to right.
					float wWords = textFirst.getLineWidthMaximum() + icon.getWidth() + textSecond.getLineWidthMaximum();
					float xStart = (rProg.getWidth() - wWords) / 2;
					textFirst.setX(xStart + rProg.getWidth() / 2);
					
					xStart += textFirst.getLineWidthMaximum();
					icon.setPosition(xStart + icon.getWidth() / 2, yMessage);
					
					xStart += icon.getWidth();
					textSecond.setX(xStart + rProg.getWidth() / 2);
					
				} else {
					// A line without "@" is centred and gets a black outline.
					addMsg1(rProg, msgs[i], xMsg, yMessage, wActual, expandX, HorizontalAlign.CENTER, true);
				}
				
				yMessage += 100;
			}
		}
		
		// rProg is the only direct child of scene2; ariClose depends on this when it reads the
		// first child.
		scene2.attachChild(rProg);
		
		scene2.setBackgroundEnabled(false);
		// Modal draw false keeps the scene below visible, while modal update and modal touch true
		// pause its updates and block its touches until the child scene is cleared.
		setChildScene(scene2, false, true, true);
	}
	
	/**
	 * Yellow text with a shadow, outlined in black only when outLine is set, and wrapped at wWrap.
	 */
	private Text addMsg1(IEntity scene, String msg, int xBtn, int yBtn, int wWrap,
			float expandX, HorizontalAlign horizontalAlign, boolean outLine) {
		Text result = addTextShadow(scene, msg, xBtn, yBtn, wWrap, fontNormal,
				Color.YELLOW, outLine ? Color.BLACK : null, horizontalAlign,
				getBaseActivity().getVertexBufferObjectManager());
		// Scales unless expandX is exactly 0.1f; the default 1.0 keeps the text at its normal
		// size.
		if (expandX != 0.1f) {
			result.setScale(expandX);
		}
		
		return result;
	}
	
	/**
	 * The base version does nothing. cd is the button index, -1 for the close button and 0 for a
	 * tap on a button-less popup.
	 */
	protected void selectedPopup(String id, int cd, String btnName) {
		
	}
	
	protected void selectedPopupClose() {
		selectedPopup(idPopup, -1, "");
	}
	
	protected void selectedPopupTap() {
		// Taps on a popup that has buttons are ignored, so only the buttons respond.
		if (!isOnlyTap) return;
		selectedPopup(idPopup, 0, "");
	}
	
	/**
	 * Only clears the child scene; idPopup keeps its value, but popupIs is then false because
	 * hasChildScene is false.
	 */
	protected void closePopup() {
		clearChildScene();
	}
	
	/**
	 * Compares ids with ==, which matches here because the ids are string literals and equal
	 * literals are interned.
	 */
	protected boolean popupIs(String id) {
		return hasChildScene() && idPopup == id;
	}
	
	protected boolean isPopup() {
		return hasChildScene();
	}
	
	/**
	 * Call only while a popup is open: getChildScene must not be null. It reports whether the
	 * popup has the tag -1 close button.
	 */
	protected boolean ariClose() {
		IEntity rProg = getChildScene().getFirstChild();
		if (rProg != null && rProg.getChildByTag(-1) != null) {
			return true;
		}
		return false;
	}

	/**
	 * A full-screen black rectangle that fades from opaque to clear over fExec seconds and reveals
	 * the scene; it stays attached afterwards.
	 */
	protected void fadeIn(float fExec) {
		Rectangle rScr = new Rectangle(0, 0, MainActivity.W, MainActivity.H,
				getBaseActivity().getVertexBufferObjectManager());
		rScr.setColor(Color.BLACK);
		rScr.registerEntityModifier(new FadeOutModifier(fExec));
		rScr.setPosition(MainActivity.W2, MainActivity.H2);
		attachChild(rScr);
	}
	
	/**
	 * The reverse of fadeIn: the black rectangle fades in over fExec seconds and covers the scene.
	 */
	protected void fadeOut(float fExec) {
		Rectangle rScr = new Rectangle(0, 0, MainActivity.W, MainActivity.H,
				getBaseActivity().getVertexBufferObjectManager());
		rScr.setColor(Color.BLACK);
		rScr.registerEntityModifier(new FadeInModifier(fExec));
		rScr.setPosition(MainActivity.W2, MainActivity.H2);
		attachChild(rScr);
	}

	protected String getStrRenshou(int ren) {
		String result;
		// Counts below 2, including 0, use sc_strRen1; 2 and above use sc_strRen2.
		if (ren < 2) {
			result = getString(R.string.sc_strRen1, "" + ren);
		} else {
			result = getString(R.string.sc_strRen2, "" + ren);
		}
		return result;
	}

	protected String getStrOpenNo(int no) {
		// Shows a zero-based number as one-based, so 0 appears as "1".
		return getString(R.string.sc_strOpenNo, "" + (no + 1));
	}

	protected String getStrRank(int rank, int suu) {
		return getString(R.string.sc_strRank, "" + rank, "" + suu);
	}
	
	protected static String getStrModeCourse(Context context, String idnm) {
		Util.log("MainScene#getStrModeCourse idnm=" + idnm);
		// Looks the string up by resource name; if no resource has that name getIdentifier returns
		// 0, and getString then throws Resources.NotFoundException.
		int resid = context.getResources().getIdentifier(idnm,
				"string", context.getPackageName());
		Util.log("MainScene#getStrModeCourse resid=" + resid);
		return context.getString(resid);
	}
	
	protected String getStrModeCourse() {
		return getStrModeCourse(getBaseActivity());
	}
	
	/**
	 * The name suffix is the value SPUtil returns from getSpNmModeCourse.
	 */
	protected static String getStrModeCourse(Context context) {
		return getStrModeCourse(context,
				"nm_mode_course" + SPUtil.getInstance(context).getSpNmModeCourse());
	}
	
	protected String getStrModeCourse2(String spNmModeCourse) {
		String idnm = "nm_mode_course" + spNmModeCourse;
		return getStrModeCourse(getBaseActivity(), idnm);
	}

	/**
	 * Adds a sound toggle at x, showing the on or off icon for the stored setting, and returns it.
	 */
	protected ButtonSprite addBtnSound(float x, boolean onRing) {
		// Any earlier sound button is removed first, so at most one is attached.
		delBtnSound();
		
		String nmBtn = SPUtil.getInstance(getBaseActivity()).isSound() ?
				"ic_sound_on" : "ic_sound_off";
		// The icon name + "2.png" is the normal image and the plain ".png" is the pressed one.
		ButtonSprite btnSound = getBaseActivity().getResourceUtil().getButtonSprite(nmBtn + "2.png", nmBtn + ".png");
		btnSound.setTag(TAG_BTN_SOUND);
		btnSound.setX(x);
		// onRing puts the button half its height from y 0; otherwise half its height from H.
		btnSound.setY(onRing ? btnSound.getHeight() / 2 : MainActivity.H - btnSound.getHeight() / 2);
		attachChild(btnSound);
		registerTouchArea(btnSound);
		
		btnSound.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				Util.log("MainScene#addBtnSound onClick");
				// The old button is taken off input and detached before the new one is built, so
				// nothing stale keeps receiving clicks.
				unregisterTouchArea(pButtonSprite);
				pButtonSprite.detachSelf();
				// Flips the stored sound flag, saves it, then resumes or pauses BGM to match.
				boolean onOff = !SPUtil.getInstance(getBaseActivity()).isSound();
				SPUtil.getInstance(getBaseActivity()).setSound(onOff);
				save();
				if (onOff) {
					getBaseActivity().getResourceUtil().restartBgm();
				} else {
					getBaseActivity().getResourceUtil().pauseBgm();
				}
				// Plays sound 0 after the toggle as feedback.
				getBaseActivity().getResourceUtil().playSound(0);
				pButtonSprite.detachSelf();
				// Rebuilds the button at the same x and onRing so its icon shows the new state.
				addBtnSound(x, onRing);
			}
		});
		
		return btnSound;
	}
	
	protected void delBtnSound() {
		Util.log("SceneCommon#endBtnMenu　detachChild　START");
		// detachChild by tag returns the detached entity, or null when there is none, so the
		// unregister runs only for a real button.
		IEntity btnDel = detachChild(TAG_BTN_SOUND);
		Util.log("SceneCommon#endBtnMenu　detachChild　OK");
		if (btnDel != null) {
			unregisterTouchArea(btnDel);
		}
	}

	/**
	 * Five strings from one format, filled with the numbers 1 to 5.
	 */
	protected static String[] getStrTutoMons(Context context) {
		String[] result = new String[5];
		for (int i=0; i<result.length; i++) {
			result[i] = context.getString(R.string.is_tuto_mon, "" + (i + 1));
		}
		
		return result;
	}
	
	/**
	 * Opens the settei menu with a close button; selectedSettei matches the pressed label, not its
	 * index.
	 */
	protected void startSettei() {
		popup("settei", getString(R.string.sc_settei_title), new String[] {
			getString(R.string.sc_settei0),
			getString(R.string.sc_settei1),
			getString(R.string.same_tile),
			getString(R.string.sc_settei2),
			getString(R.string.sc_opinion),
		}, true);
	}
	
	protected boolean isPopupSettei() {
		return popupIs("settei");
	}
	
	/**
	 * Closes the menu, then matches btnName against resource labels and the two literal labels as
	 * they stand. A close (label "") or an unmatched label just leaves the menu closed.
	 */
	protected void selectedSettei(String id, int cd, String btnName) {
		closePopup();
		// Because matching is by label text, a menu offering any of these labels reaches the same
		// handlers whatever its button order.
		if (btnName.equals(getString(R.string.sc_settei1))) {
			setteiYohaku();
		} else if (btnName.equals(getString(R.string.same_tile))) {
			setteiBlink();
		} else if (btnName.equals(getString(R.string.sc_settei_sleep))) {
			setteiSleep();
		} else if (btnName.equals(getString(R.string.is_confEnd1))) {
			free();
			getBaseActivity().finishAct();
		} else if (btnName.equals(getString(R.string.sc_settei2))) {
			openUrl("market://details?id=" + getBaseActivity().getPackageName());
		} else if (btnName.equals("BGM音量")) {
			setteiBgm();
		} else if (btnName.equals("SE音量") || btnName.equals(getString(R.string.sc_settei0))) {
			setteiSe();
		} else if (btnName.equals(getString(R.string.sc_opinion))) {
			getBaseActivity().startOpinion(getBaseActivity());
		} else if (btnName.equals(getString(R.string.sc_settei_hktg))) {
			setteiHktg();
		}
	}
	
	private void setteiYohaku() {
		int ixYohaku = SPUtil.getInstance(getBaseActivity()).getSetteiYohaku();
		String[] strYohaku = getBaseActivity().getResources().getStringArray(R.array.strYohaku);
		String strNow = getString(R.string.sc_settei_yohaku0, strYohaku[ixYohaku]);
		
		// Four entries, so the stored index must be 0 to 3; the current choice is disabled so it
		// cannot be picked again.
		boolean[] disabled = new boolean[] { false, false, false, false };
		disabled[ixYohaku] = true;
		popup("settei_yohaku",
				getString(R.string.sc_settei_yohaku1, strNow),
				getBaseActivity().getResources().getStringArray(R.array.strYohaku),
				true, disabled);
	}
	
	protected boolean isPopupSetteiYohaku() {
		return popupIs("settei_yohaku");
	}
	
	protected void selectedSetteiYohaku(String id, int cd, String btnName) {
		closePopup();
		// A choice from 0 to 3 is saved and the popup reopens showing the new value; close (cd -1)
		// goes back to the settei menu.
		if (cd >= 0 && cd < 4) {
			selectedSetteiYohaku(cd);
			setteiYohaku();
		} else {
			startSettei();
		}
	}
	
	protected void selectedSetteiYohaku(int cd) {
		SPUtil.getInstance(getBaseActivity()).setSetteiYohaku(cd);
		SPUtil.getInstance(getBaseActivity()).save();
	}
	
	private void setteiBlink() {
		boolean isBlink = SPUtil.getInstance(getBaseActivity()).isBlink();
		popup("setteiBlink",
				getString(R.string.same_tile_menu,
						getString(isBlink ? R.string.menu_on : R.string.menu_off)),
				new String[] {
					getString(isBlink ? R.string.btn_off : R.string.btn_on),
					getString(R.string.ms_hint_reward_no),
				}, true);
	}
	
	protected boolean isPopupSetteiBlink() {
		return popupIs("setteiBlink");
	}
	
	protected void selectedSetteiBlink(String id, int cd, String btnName) {
		closePopup();
		// Button 0 flips the stored flag and reopens the popup; button 1 or close goes back to the
		// settei menu.
		if (cd == 0) {
			selectedSetteiBlink(!SPUtil.getInstance(getBaseActivity()).isBlink());
			setteiBlink();
		} else {
			startSettei();
		}
	}
	
	protected void selectedSetteiBlink(boolean on) {
		SPUtil.getInstance(getBaseActivity()).setBlink(on);
		SPUtil.getInstance(getBaseActivity()).save();
	}
	
	private void setteiBgm() {
		// Example: a stored volume of 0.5 gives index 2, so button 2 is disabled and strVolume[2]
		// is shown as current.
		float volBgm = SPUtil.getInstance(getBaseActivity()).getVolBgm();
		int ix = getIxOfVolume(volBgm);
		String[] strVolume = getBaseActivity().getResources().getStringArray(R.array.strVolume);
		// The title text here is literal rather than a resource string.
		String volStr = "現在の音量：" + strVolume[ix]; 
		
		boolean[] disabled = new boolean[] { false, false, false, false, false };
		disabled[ix] = true;
		popup("settei_bgm",
				"BGM " + volStr,
				strVolume,
				true, disabled);
	}
	
	protected boolean isPopupSetteiBgm() {
		return popupIs("settei_bgm");
	}
	
	protected void selectedSetteiBgm(String id, int cd, String btnName) {
		closePopup();
		// Levels 0 to VOL_DANKAI-1 are saved and the popup reopens; close returns to the settei
		// menu.
		if (cd >= 0 && cd < VOL_DANKAI) {
			selectedSetteiBgm(cd);
			setteiBgm();
		} else {
			startSettei();
		}
	}

	protected void selectedSetteiBgm(int cd) {
		float volBgm = getVolumeOfIx(cd);
		SPUtil.getInstance(getBaseActivity()).setVolBgm(volBgm);
		SPUtil.getInstance(getBaseActivity()).save();
		// Saves the volume first, then resumes the BGM through restartMusic.
		restartMusic();
	}
	
	protected void setteiSe() {
		float volSe = SPUtil.getInstance(getBaseActivity()).getVolSe();
		int ix = getIxOfVolume(volSe);
		String volStr = getString(R.string.sc_settei_vol0,
				getBaseActivity().getResources().getStringArray(R.array.strVolume)[ix]); 
		
		boolean[] disabled = new boolean[] { false, false, false, false, false };
		disabled[ix] = true;
		popup("settei_se",
				getString(R.string.sc_settei_volSe, volStr),
				getBaseActivity().getResources().getStringArray(R.array.strVolume),
				true, disabled);
	}
	
	protected boolean isPopupSetteiSe() {
		return popupIs("settei_se");
	}
	
	protected void selectedSetteiSe(String id, int cd, String btnName) {
		closePopup();
		if (cd >= 0 && cd < VOL_DANKAI) {
			selectedSetteiSe(cd);
			// Choosing level 0 shows an alert with one button and no close button instead of
			// reopening the volume popup.
			if (cd == 0) {
				popup("settei_se_alert", getString(R.string.sc_alert_sound),
						new String[] { getString(R.string.rs_popup_btn) },
						false);
			} else {
				setteiSe();
			}
		} else {
			startSettei();
		}
	}
	
	protected void selectedSetteiSe(int cd) {
		float volSe = getVolumeOfIx(cd);
		SPUtil.getInstance(getBaseActivity()).setVolSe(volSe);
		SPUtil.getInstance(getBaseActivity()).save();
		// Sound 0 is played right after the new level is saved, as a sample.
		getBaseActivity().getResourceUtil().playSound(0);
	}
	
	protected boolean isPopupSetteiSeAlert() {
		return popupIs("settei_se_alert");
	}
	
	protected void setteiSleep() {
		// The format takes the current setting's label and then the other one: 0 gives (sleep0,
		// sleep1) and 1 gives (sleep1, sleep0).
		int setteiSleep = SPUtil.getInstance(getBaseActivity()).getSetteiSleep();
		popup("settei_sleep",
				getString(R.string.sc_settei_sleep_now,
						setteiSleep == 1 ? getString(R.string.sc_settei_sleep1) : getString(R.string.sc_settei_sleep0),
						setteiSleep == 0 ? getString(R.string.sc_settei_sleep1) : getString(R.string.sc_settei_sleep0)),
				new String[] {
					getString(R.string.ms_hint0),
					getString(R.string.ms_hint1),
				}, true);
	}
	
	protected boolean isPopupSetteiSleep() {
		return popupIs("settei_sleep");
	}
	
	protected void selectedSetteiSleep(String id, int cd, String btnName) {
		closePopup();
		// Button 0 stores 1 when the value is 0 and 0 for any other value, then shows the caution
		// alert; other choices go back to the settei menu.
		if (cd == 0) {
			selectedSetteiSleep(
					SPUtil.getInstance(getBaseActivity()).getSetteiSleep() == 0 ?
							1 : 0);
			popup("settei_sleep_alert", getString(R.string.sc_settei_sleep_caution),
					new String[] { getString(R.string.rs_popup_btn) },
					false);
		} else {
			startSettei();
		}
	}
	
	protected void selectedSetteiSleep(int cd) {
		SPUtil.getInstance(getBaseActivity()).setSetteiSleep(cd);
		SPUtil.getInstance(getBaseActivity()).save();
	}
	
	protected boolean isPopupSetteiSleepAlert() {
		return popupIs("settei_sleep_alert");
	}
	
	protected void setteiHktg() {
		popup("settei_hktg", getString(R.string.sc_settei_hktg),
				getBaseActivity().getResources().getStringArray(R.array.menuHktg), true);
	}
	
	protected boolean isPopupSetteiHktg() {
		return popupIs("settei_hktg");
	}
	
	protected void selectedSetteiHktg(String id, int cd, String btnName) {
		closePopup();
		// cd -1 (close) returns to the settei menu; 1, 2 and 3 are handled below, and 0 or any
		// other index shows the menuHktg text.
		if (cd < 0) {
			startSettei();
		} else {
			// A positive hktg date blocks options 1 and 3 and is needed for option 2.
			long _dt = SPUtil.getInstance(getBaseActivity()).getHktgDt();
			if (cd == 1) {
				if (_dt > 0) {
					popup("hktg_inf_ng", new String[] {
							getString(R.string.hktg_add_ng0),
							getString(R.string.hktg_add_ng1)
						}, new String[] {
							getString(R.string.ms_clr_btn)
						}, true, 0, null);
				} else {
					popup("hktgAdd0", getBaseActivity().getResources().getStringArray(R.array.hktgAdd0),
							new String[] { getString(R.string.ms_clr_btn) },
							false, 0, null);
				}
			} else if (cd == 2) {
				if (_dt <= 0) {
					popup("hktg_inf_ng", getString(R.string.sc_hktg_inf_ng),
							new String[] { getString(R.string.ms_clr_btn) },
							false);
				} else {
					popup("hktg_inf", new String[] {
							getString(R.string.hktg_inf0) + Util.getStrDate(_dt),
							getString(R.string.hktg_inf1),
							getString(R.string.hktg_inf2)
						}, new String[] { getString(R.string.ms_clr_btn) }, true, 0, null);
				}
			} else {
				if (cd == 3) {
					if (_dt > 0) {
						popup("hktg_inf_ng", new String[] {
								getString(R.string.hktg_get_ng0),
								getString(R.string.hktg_get_ng1)
							}, new String[] {
								getString(R.string.ms_clr_btn)
							}, true, 0, null);
					} else {
						popup("hktgGet0", getBaseActivity().getResources().getStringArray(R.array.hktgGet0),
								new String[] { getString(R.string.ms_clr_btn) },
								true, 0, null);
					}
				} else {
					popup("hktg_inf_ng", getBaseActivity().getResources().getStringArray(R.array.hktgInf),
							new String[] { getString(R.string.ms_clr_btn) },
							false, 0, null);
				}
			}
		}
	}
	
	///// オンライン関連 start /////
	
	protected boolean isNeedSend() {
		// In practice mode nothing is sent, whatever flags are set.
		if (SPGame.getInstance(getBaseActivity()).isPractice()) {
			return false;
		}
		
		SPUtil spu = SPUtil.getInstance(getBaseActivity());
		Util.log("SceneCommon#isNeedSend",
				"nm=" + spu.isNeedSendNm() +
				" all=" + spu.isNeedSendAll() +
				" stg=" + spu.isNeedSendStg() +
				" ren=" + spu.isNeedSendRen()
				);
		// True when a finished month has not been sent yet or any send flag is set; for example,
		// 10 plays and sumiSendMon 7 gives 7 < 9, so true.
		return spu.getSumiSendMon() < (
				SPReki.getInstance(getBaseActivity()).getOpenSuuPlay() - 1
				) || spu.isNeedSendNm()
				|| spu.isNeedSendAll()
				|| spu.isNeedSendStg()
				|| spu.isNeedSendRen();
	}
	
	protected void touroku(int id, String title, String msg) {
		// Short form: -1 for stgLast, suuClr, suuComp and keiWin2, 0 for rankRenwin and false for
		// both flags, so the optional fields are left out (suuComp is still sent as -1).
		touroku(id, title, msg, -1, 0, 0, false, -1, false, -1, -1);
	}
	
	protected void touroku(final int id, String title, String msg, final int stgLast,
			final int keiWin, final int rankRenwin, final boolean needWins, final int suuClr,
			final boolean needTop, final int suuComp, final int keiWin2) {
		
		// Clears the old reply so a failed send cannot leave getRets* reading stale fields.
		clearRetsAdd();

		// The progress dialog is opened on the calling thread before the worker starts.
		startTouroku(id, title, msg);
		
		// The request runs on a new thread; a 100 ms pause follows before the results are handled.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = sendRank(stgLast, keiWin, rankRenwin, needWins, suuClr,
						needTop, suuComp, keiWin2);
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Util.log("SceneCommon#touroku", ret);
				// On success each set flag is cleared and sumiSendMon moves to openSuuPlay-1, and
				// SPUtil is saved only if something changed.
				if (ret == null) {
					boolean needSv = false;
					if (SPUtil.getInstance(getBaseActivity()).isNeedSendAll()) {
						needSv = true;
						SPUtil.getInstance(getBaseActivity()).setNeedSendAll(false);
					}
					if (SPUtil.getInstance(getBaseActivity()).isNeedSendNm()) {
						needSv = true;
						SPUtil.getInstance(getBaseActivity()).setNeedSendNm(false);
					}
					if (SPUtil.getInstance(getBaseActivity()).isNeedSendRen()) {
						needSv = true;
						SPUtil.getInstance(getBaseActivity()).setNeedSendRen(false);
					}
					if (SPUtil.getInstance(getBaseActivity()).isNeedSendStg()) {
						needSv = true;
						SPUtil.getInstance(getBaseActivity()).setNeedSendStg(false);
					}
					// Example: 10 plays make nextMon 9; a stored sumiSendMon of 7 differs, so it
					// becomes 9 and the save runs.
					int nextMon = SPReki.getInstance(getBaseActivity()).getOpenSuuPlay() - 1;
					if (SPUtil.getInstance(getBaseActivity()).getSumiSendMon()
							!= nextMon) {
						needSv = true;
						SPUtil.getInstance(getBaseActivity()).setSumiSendMon(nextMon);
					}
					Util.log("SceneCommon#touroku", "needSv=" + needSv);
					if (needSv) save();
				}
				
				// Called on the worker thread for both outcomes; a null ret means success.
				endTouroku(id, ret);
			}
		}).start();
	}
	
	protected void startTouroku(int id, String title, String msg) {
		getBaseActivity().startDlgProg(title, msg);
	}
	
	protected void endTouroku(int id, String ret) {
		getBaseActivity().stopDlgProg();
		if (ret != null) {
			// Errors appear in a popup with the empty id "", one OK button and a close button.
			popup("", ret, new String[] { "OK" }, true);
		}
	}
	
	private String sendRank(int stgLast, int keiWin, int rankRenwin, boolean needWins,
			int suuClr, boolean needTop, int suuComp, int keiWin2) {
		
		SPUtil spu = SPUtil.getInstance(getBaseActivity());
		// needWins gives 1 and otherwise -1, and needSendAll adds 1: both give 2, needWins alone
		// 1, needSendAll alone 0, neither -1 (no win fields sent).
		int typeWins = needWins ? 1 : -1;
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The user key sent to the server is the id and start date joined by "_".
		nvps.add(new BasicNameValuePair("id", spu.getId() + ("_") + spu.getStartDate()));
		nvps.add(new BasicNameValuePair("lang", getBaseActivity().getResources().getString(R.string.lang)));
		nvps.add(new BasicNameValuePair("ver", "1"));
		nvps.add(new BasicNameValuePair("v2", "1"));
		nvps.add(new BasicNameValuePair("mode", spu.getMode() + ""));
		nvps.add(new BasicNameValuePair("course", spu.getCourse() + ""));
		nvps.add(new BasicNameValuePair("undo", "0"));
		
		// needSendAll sends the name, ren and renFrom regardless of the separate name and ren
		// flags.
		if (spu.isNeedSendAll()) {
			nvps.add(new BasicNameValuePair("nm", spu.getName()));
			nvps.add(new BasicNameValuePair("ren", SPReki.getInstance(getBaseActivity()).getOpenRenMax() + ""));
			nvps.add(new BasicNameValuePair("renFrom", SPReki.getInstance(getBaseActivity()).getOpenRenFromMax()
					+ ""));
			typeWins += 1;
		} else {
			if (spu.isNeedSendNm()) {
				nvps.add(new BasicNameValuePair("nm", spu.getName()));
			}
			if (spu.isNeedSendRen()) {
				nvps.add(new BasicNameValuePair("ren", SPReki.getInstance(getBaseActivity()).getOpenRenMax() + ""));
			}
		}
		
		// Sends the newest open stage, index nowStg-1, with its win value.
		if (spu.isNeedSendStg()) {
			int noStg = MainScene.getOpenNowStg(getBaseActivity()) - 1;
			nvps.add(new BasicNameValuePair("winStg", noStg + ""));
			nvps.add(new BasicNameValuePair("win", MainScene.getOpenWinStg(getBaseActivity(), noStg) + ""));
		}
		
		// typeWins 1 sends just the current page of stages; if ROW_PG is 10, rekiPg 2 and 25
		// stages are open, the range 20..29 is cut to 20..24 and stgFrom is 20.
		if (typeWins == 1) {
			int suuStg = MainScene.getOpenNowStg(getBaseActivity());
			int pgFrom = SPUtil.getInstance(getBaseActivity()).getRekiPg() * MainActivity.ROW_PG;
			int pgTo = pgFrom + MainActivity.ROW_PG - 1;
			if (pgTo >= suuStg) {
				pgTo = suuStg - 1;
			}
			for (int i=pgFrom; i<=pgTo; i++) {
				Util.log("SceneCommon#sendRank", "win" + i + "=" + MainScene.getOpenWinStg(getBaseActivity(), i));
				nvps.add(new BasicNameValuePair("win" + i, MainScene.getOpenWinStg(getBaseActivity(), i) + ""));
			}
			nvps.add(new BasicNameValuePair("stgFrom", pgFrom + ""));
		} else if (typeWins >= 0) {
			int suuStg = MainScene.getOpenNowStg(getBaseActivity());
			Util.log("SceneCommon#sendRank", "nowStg=" + suuStg);
			for (int i=0; i<suuStg; i++) {
				Util.log("SceneCommon#sendRank", "win" + i + "=" + MainScene.getOpenWinStg(getBaseActivity(), i));
				nvps.add(new BasicNameValuePair("win" + i, MainScene.getOpenWinStg(getBaseActivity(), i) + ""));
			}
		}
		
		// Sends the months after the last sent one up to openSuuPlay-1; with sumiSendMon 7 and 10
		// plays that is months 8 and 9, and when from > to no month fields are added.
		int from = SPUtil.getInstance(getBaseActivity()).getSumiSendMon() + 1;
		int to = SPReki.getInstance(getBaseActivity()).getOpenSuuPlay() - 1;
		nvps.add(new BasicNameValuePair("monFrom", from + ""));
		nvps.add(new BasicNameValuePair("monTo", to + ""));
		Util.log("SceneCommon#sendRank", "sumiMon=" + (from - 1) + " nowMon=" +
				(to + 1));
		for (int i=from; i<=to; i++) {
			Util.log("SceneCommon#sendRank", "mon" + i + "=" + (SPReki.getInstance(getBaseActivity()).isOpenWin(i) ? 1 : 0));
			nvps.add(new BasicNameValuePair("mon" + i, (SPReki.getInstance(getBaseActivity()).isOpenWin(i) ? 1 : 0) + ""));
		}
		
		// stgLast below 0, as the short touroku passes, leaves out all three stage totals.
		if (stgLast >= 0) {
			nvps.add(new BasicNameValuePair("stgLast", stgLast + ""));
			nvps.add(new BasicNameValuePair("keiWin", keiWin + ""));
			nvps.add(new BasicNameValuePair("keiWin2", keiWin2 + ""));
		}
		
		// rankRenwin, typeWins and suuClr are sent only when above 0, at least 0 and at least 0
		// respectively.
		if (rankRenwin > 0) {
			nvps.add(new BasicNameValuePair("rankRenwin", rankRenwin + ""));
		}
		if (typeWins >= 0) {
			nvps.add(new BasicNameValuePair("typeWins", typeWins + ""));
		}
		if (suuClr >= 0) {
			nvps.add(new BasicNameValuePair("suuClr", suuClr + ""));
		}
		if (needTop) {
			nvps.add(new BasicNameValuePair("needTop", "1"));
		}
		nvps.add(new BasicNameValuePair("suuComp", suuComp + ""));
		
		// sendAdd must run first because it fills retsAdd; on success needTop caches the ranks in
		// SPRank, and otherwise the SPRank page is set to -1.
		String ret = sendAdd(MainActivity.URL_SEND, nvps);
		if (ret == null) {
			if (needTop) {
				saveRets();
			} else {
				clearSPRank();
			}
		}
		
		return ret;
	}
	
	private String sendAdd(String url, List<NameValuePair> nvps) {
		Util.log("SceneCommon#sendAdd", "url=" + url);
		String ret = send(url, nvps);
		Util.log("SceneCommon#sendAdd", "ret=" + ret);
		
		String errmsg = null;
		// "err1" and "err2" are the sentinel replies from send, for a non-200 status and for an
		// exception.
		if (ret.equals("err1")) {
			errmsg = getString(R.string.sc_errmsg1);
		} else if (ret.equals("err2")) {
			errmsg = getString(R.string.sc_errmsg2);
		} else {
			// A reply is "code&field&..."; a code that is not a number is treated as -1.
			String[] results = ret.split("&");
			int retcd;
			try {
				// On any code below 0 retsAdd is not touched.
				retcd = Integer.parseInt(results[0]);
			} catch (Exception e) {
				retcd = -1;
			}
			Util.log("SceneCommon#sendAdd", "retcd=" + retcd);
			if (retcd < 0) {
				//不明なエラーがあったとき
				if (results.length > 1 && results[1].length() > 0) {
					try {
						errmsg = URLDecoder.decode(results[1], "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
						errmsg = getString(R.string.sc_errmsg2);
					}
				} else {
					errmsg = getString(R.string.sc_errmsg0);
				}
			} else {
				retsAdd = results;
			}
			// After -2 needSendAll is saved as true, so the next sendRank adds the full name, ren
			// and win data (typeWins goes up by 1).
			if (retcd == -2) {
				// エラーコードがー2のときの処理
				SPUtil.getInstance(getBaseActivity()).setNeedSendAll(true);
				SPUtil.getInstance(getBaseActivity()).save();
			}
		}
		
		return errmsg;
	}
	
	/**
	 * Copies the reply's rank fields into SPRank for the same page range that sendRank sent.
	 */
	private void saveRets() {
		int suuStg = MainScene.getOpenNowStg(getBaseActivity());
		int pgCd = SPUtil.getInstance(getBaseActivity()).getRekiPg();
		int pgFrom = pgCd * MainActivity.ROW_PG;
		int pgTo = pgFrom + MainActivity.ROW_PG - 1;
		if (pgTo >= suuStg) {
			pgTo = suuStg - 1;
		}
		
		SPRank spr = SPRank.getInstance(getBaseActivity());
		// The page number saved here is what clearSPRank sets to -1 when a cache should not be
		// used.
		spr.setPg(pgCd);
		spr.setRetsAllRank(getRetsAllRank());
		spr.setRetsAllSuu(getRetsAllSuu());
		spr.setRetsRenRank(getRetsRenRank());
		spr.setRetsRenSuu(getRetsRenSuu());
		spr.setRetsStgRank(getRetsStgRank());
		spr.setRetsStgSuu(getRetsStgSuu());
		// Page stage entries go to SPRank indices 0..pgTo-pgFrom, one per stage on the page.
		for (int i=0,j=pgTo-pgFrom; i<=j; i++) {
			spr.setRetsStgsRank(i, getRetsStgsRank(i));
			spr.setRetsStgsSuu(i, getRetsStgsSuu(i));
		}
		spr.setRetsStgAd(getRetsStgAd());
		spr.setRetsClrRank(getRetsClrRank());
		spr.setRetsClrSuu(getRetsClrSuu());
		spr.setRetsTopSuu(getRetsTopSuu());
		spr.setRetsTopRank(getRetsTopRank());
		spr.setRetsTopSuuAll(getRetsTopSuuAll());
		spr.setRetsCompRank(getRetsCompRank());
		spr.setRetsCompSuu(getRetsCompSuu());
		spr.setRetsAll2Rank(getRetsAll2Rank());
		spr.setRetsAll2Suu(getRetsAll2Suu());
		// The four per-index comp triplets are stored under SPRank indices 1 to 4; the aggregate
		// comp pair goes through the one-argument setters above.
		for (int i=0; i<4; i++) {
			spr.setRetsCompRank(i+1, getRetsCompRank(i));
			spr.setRetsCompSuu(i+1, getRetsCompSuu(i));
			spr.setRetsCompMine(i+1, getRetsCompMine(i));
		}
		spr.save();
	}
	
	private void clearSPRank() {
		SPRank.getInstance(getBaseActivity()).setPg(-1);
		SPRank.getInstance(getBaseActivity()).save();
	}

	protected void clearRetsAdd() {
		retsAdd = null;
	}
	
	protected boolean ariRetsAll() {
		// Fields 2 and 3 are the rank and count; the rank is zero-based in the reply, so "0" is
		// returned as 1.
		return retsAdd != null && retsAdd.length >= 4 && retsAdd[2].length() > 0;
	}
	
	protected int getRetsAllRank() {
		if (!ariRetsAll()) return 0;
		return Integer.parseInt(retsAdd[2]) + 1;
	}

	protected int getRetsAllSuu() {
		if (!ariRetsAll()) return 0;
		return Integer.parseInt(retsAdd[3]);
	}

	protected boolean ariRetsRen() {
		return retsAdd != null && retsAdd.length >= 6 && retsAdd[4].length() > 0;
	}
	
	protected int getRetsRenRank() {
		if (!ariRetsRen()) return 0;
		return Integer.parseInt(retsAdd[4]) + 1;
	}
	
	protected int getRetsRenSuu() {
		if (!ariRetsRen()) return 0;
		return Integer.parseInt(retsAdd[5]);
	}
	
	protected boolean ariRetsStg() {
		return retsAdd != null && retsAdd.length >= 8 && retsAdd[6].length() > 0;
	}
	
	protected int getRetsStgRank() {
		if (!ariRetsStg()) return 0;
		return Integer.parseInt(retsAdd[6]) + 1;
	}
	
	protected int getRetsStgSuu() {
		if (!ariRetsStg()) return 0;
		return Integer.parseInt(retsAdd[7]);
	}
	
	protected boolean ariRetsStgs(int pg) {
		if (retsAdd != null && retsAdd.length >= 9) {
			Util.log("SceneCommon#ariRetsStgs", "stg=" + pg + " len=" + retsAdd.length
					+ " [8]=" + retsAdd[8]);
		}
		// Needs room for the pair at 2pg+9 and 2pg+10 once SUU_AFTER_STG is taken off the length,
		// and retsAdd[8] must be at least pg.
		return retsAdd != null && (retsAdd.length - SUU_AFTER_STG) >= (pg + 1) * 2 + 9 &&
				Integer.parseInt(retsAdd[8]) >= pg;
	}
	
	protected int getRetsStgsRank(int pg) {
		if (!ariRetsStgs(pg)) return 0;
		// Page pg uses fields 2pg+9 and 2pg+10; pg 1 reads rank from 11 and count from 12.
		int ix = pg * 2 + 9;
		Util.log("SceneCommon#getRetsStgsRank", "stg=" + pg + " ix=" + ix + " ret=" + retsAdd[ix]);
		return Integer.parseInt(retsAdd[ix]) + 1;
	}
	
	protected int getRetsStgsSuu(int pg) {
		if (!ariRetsStgs(pg)) return 0;
		int ix = pg * 2 + 9 + 1;
		Util.log("SceneCommon#getRetsStgsSuu", "stg=" + pg + " ix=" + ix + " ret=" + retsAdd[ix]);
		return Integer.parseInt(retsAdd[ix]);
	}

	protected boolean ariRetsStgAd() {
		return retsAdd != null && retsAdd.length >= 9 && (retsAdd.length >=
				9 + Integer.parseInt(retsAdd[8]) * 2 + 1);
	}
	
	protected int getRetsStgAd() {
		if (!ariRetsStgAd()) return -1;
		// With N = retsAdd[8], the stage pairs take fields 9 to 9+2N-1, so this value sits at
		// 9+2N; N 2 puts it at 13.
		return Integer.parseInt(retsAdd[9 + Integer.parseInt(retsAdd[8]) * 2]);
	}
	
	protected boolean ariRetsClr() {
		return retsAdd != null && retsAdd.length >= 9
				&& (retsAdd.length >= 9 + Integer.parseInt(retsAdd[8]) * 2 + 1 + 2
				&& retsAdd[9 + Integer.parseInt(retsAdd[8]) * 2 + 1].length() > 0);
	}
	
	protected int getRetsClrRank() {
		if (!ariRetsClr()) return 0;
		// The clear rank and count follow at 9+2N+1 and +2; with N 2 that is 14 and 15.
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 1;
		return Integer.parseInt(retsAdd[ixQ]) + 1;
	}
	
	protected int getRetsClrSuu() {
		if (!ariRetsClr()) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 1;
		return Integer.parseInt(retsAdd[ixQ + 1]);
	}
	
	protected boolean ariRetsTop() {
		return retsAdd != null && retsAdd.length >= 9
				&& (retsAdd.length >= 9 + Integer.parseInt(retsAdd[8]) * 2
				+ 3 + 3 && retsAdd[9
				+ Integer.parseInt(retsAdd[8]) * 2 + 3].length() > 0);
	}
	
	protected int getRetsTopSuu() {
		if (!ariRetsTop()) return 0;
		// The top block is count, rank, total at 9+2N+3 to +5; the rank here gets no +1.
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 3;
		return Integer.parseInt(retsAdd[ixQ]);
	}
	
	protected int getRetsTopRank() {
		if (!ariRetsTop()) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 3;
		return Integer.parseInt(retsAdd[ixQ + 1]);
	}
	
	protected int getRetsTopSuuAll() {
		if (!ariRetsTop()) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 3;
		return Integer.parseInt(retsAdd[ixQ + 2]);
	}
	
	protected boolean ariRetsComp() {
		return retsAdd != null && retsAdd.length >= 9
				&& (retsAdd.length >= 9 + Integer.parseInt(retsAdd[8]) * 2 + 6 + 2
				&& retsAdd[9 + Integer.parseInt(retsAdd[8]) * 2 + 6].length() > 0);
	}
	
	protected int getRetsCompRank() {
		if (!ariRetsComp()) return 0;
		// The comp pair is at 9+2N+6 and +7, and all2 at +8 and +9, both with the rank made
		// one-based.
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 6;
		return Integer.parseInt(retsAdd[ixQ]) + 1;
	}

	protected int getRetsCompSuu() {
		if (!ariRetsComp()) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 6;
		return Integer.parseInt(retsAdd[ixQ + 1]);
	}
	
	protected boolean ariRetsAll2() {
		return retsAdd != null && retsAdd.length >= 9
				&& (retsAdd.length >= 9 + Integer.parseInt(retsAdd[8]) * 2 + 8 + 2
				&& retsAdd[9 + Integer.parseInt(retsAdd[8]) * 2 + 8].length() > 0);
	}
	
	protected int getRetsAll2Rank() {
		if (!ariRetsAll2()) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 8;
		return Integer.parseInt(retsAdd[ixQ]) + 1;
	}

	protected int getRetsAll2Suu() {
		if (!ariRetsAll2()) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 8;
		return Integer.parseInt(retsAdd[ixQ + 1]);
	}
	
	/**
	 * Triplet ix (rank, count, mine) starts at 9+2N+10+3ix and must fit whole; with N 2, ix 0 is
	 * 23..25 and ix 3 is 32..34.
	 */
	protected boolean ariRetsComp(int ix) {
		return retsAdd != null && retsAdd.length >= 9
				&& (retsAdd.length >= 9 + Integer.parseInt(retsAdd[8]) * 2 + 10
						+ (ix + 1) * 3
				&& retsAdd[9 + Integer.parseInt(retsAdd[8]) * 2 + 10
				           + ix * 3].length() > 0);
	}
	
	protected int getRetsCompRank(int ix) {
		if (!ariRetsComp(ix)) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 10
				+ ix * 3;
		// Unlike the other ranks this one is returned as sent, with no +1.
		return Integer.parseInt(retsAdd[ixQ]);
	}

	protected int getRetsCompSuu(int ix) {
		if (!ariRetsComp(ix)) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 10
				+ ix * 3;
		return Integer.parseInt(retsAdd[ixQ + 1]);
	}

	protected int getRetsCompMine(int ix) {
		if (!ariRetsComp(ix)) return 0;
		int ixQ = 9 + Integer.parseInt(retsAdd[8]) * 2 + 10
				+ ix * 3;
		return Integer.parseInt(retsAdd[ixQ + 2]);
	}

	protected void tourokuPastAll(final int id, String title, String msg,
			final int stgLast, final int keiWin, final int suuClr) {
		
		// Clears the old reply so a failed send leaves no stale ranks.
		clearRetsAdd();

		startTouroku(id, title, msg);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = sendRank2(stgLast, keiWin, suuClr);
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Util.log("SceneCommon#tourokuPastAll", ret);
				if (ret == null) {
					// Success clears both the past and name flags and saves them together.
					SPUtil.getInstance(getBaseActivity()).setNeedSendPast(false);
					SPUtil.getInstance(getBaseActivity()).setNeedSendNm(false);
					save();
				}
				
				endTouroku(id, ret);
			}
		}).start();
	}
	
	/**
	 * Like sendRank, but posts past-stage wins for the current page and always asks for top data,
	 * to URL_SEND_PASTS.
	 */
	private String sendRank2(int stgLast, int keiWin, int suuClr) {
		
		SPUtil spu = SPUtil.getInstance(getBaseActivity());
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", spu.getId() + ("_") + spu.getStartDate()));
		nvps.add(new BasicNameValuePair("lang", getBaseActivity().getResources().getString(R.string.lang)));
		nvps.add(new BasicNameValuePair("ver", "1"));
		nvps.add(new BasicNameValuePair("v2", "1"));
		
		if (spu.isNeedSendNm()) {
			nvps.add(new BasicNameValuePair("nm", spu.getName()));
		}
		
		int suuStg = MainScene.getOpenNowStg(getBaseActivity());
		int pgFrom = SPUtil.getInstance(getBaseActivity()).getRekiPg() * MainActivity.ROW_PG;
		int pgTo = pgFrom + MainActivity.ROW_PG - 1;
		if (pgTo >= suuStg) {
			pgTo = suuStg - 1;
		}
		// Page fields are "stg" + index carrying past wins; the page range is worked out as in
		// sendRank.
		for (int i=pgFrom; i<=pgTo; i++) {
			Util.log("SceneCommon#sendRank", "stg" + i + "=" + MainScene.getPastWinStg(getBaseActivity(), i));
			nvps.add(new BasicNameValuePair("stg" + i, MainScene.getPastWinStg(getBaseActivity(), i) + ""));
		}
		nvps.add(new BasicNameValuePair("stgFrom", pgFrom + ""));
		// The practice wins of every open stage are added only while needSendPast is set.
		if (spu.isNeedSendPast()) {
			suuStg = MainScene.getOpenNowStg(getBaseActivity());
			for (int i=0; i<suuStg; i++) {
				Util.log("SceneCommon#sendRank", "win" + i + "=" + MainScene.getPracWinStg(getBaseActivity(), i));
				nvps.add(new BasicNameValuePair("win" + i, MainScene.getPracWinStg(getBaseActivity(), i) + ""));
			}
		}
		if (stgLast >= 0) {
			nvps.add(new BasicNameValuePair("stgLast", stgLast + ""));
			nvps.add(new BasicNameValuePair("keiWin", keiWin + ""));
		}
		nvps.add(new BasicNameValuePair("suuClr", suuClr + ""));
		nvps.add(new BasicNameValuePair("needTop", "1"));
		nvps.add(new BasicNameValuePair("mode", spu.getMode() + ""));
		nvps.add(new BasicNameValuePair("course", spu.getCourse() + ""));
		nvps.add(new BasicNameValuePair("undo", "0"));
		
		return sendAdd2(MainActivity.URL_SEND_PASTS, nvps);
	}
	
	/**
	 * Same reply parsing as sendAdd, without the -2 handling or the logging.
	 */
	private String sendAdd2(String url, List<NameValuePair> nvps) {
		String ret = send(url, nvps);
		
		String errmsg = null;
		if (ret.equals("err1")) {
			errmsg = getString(R.string.sc_errmsg1);
		} else if (ret.equals("err2")) {
			errmsg = getString(R.string.sc_errmsg2);
		} else {
			String[] results = ret.split("&");
			int retcd;
			try {
				retcd = Integer.parseInt(results[0]);
			} catch (Exception e) {
				retcd = -1;
			}
			if (retcd < 0) {
				//不明なエラーがあったとき
				if (results.length > 1 && results[1].length() > 0) {
					try {
						errmsg = URLDecoder.decode(results[1], "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
						errmsg = getString(R.string.sc_errmsg2);
					}
				} else {
					errmsg = getString(R.string.sc_errmsg0);
				}
			} else {
				retsAdd = results;
			}
		}
		
		return errmsg;
	}

	protected void tourokuPast1(final int id, String title, String msg,
			final int noStg, final int suuWin, final int noMon) {

		// Unlike the other senders it does not clear retsAdd or change any flag.
		startTouroku(id, title, msg);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = sendPast1(noStg, suuWin, noMon);
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Util.log("SceneCommon#tourokuPast1", ret);
				
				endTouroku(id, ret);
			}
		}).start();
	}

	private String sendPast1(int noStg, int suuWin, int noMon) {
		SPUtil spu = SPUtil.getInstance(getBaseActivity());
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", spu.getId() + ("_") + spu.getStartDate()));
		nvps.add(new BasicNameValuePair("lang", getBaseActivity().getResources().getString(R.string.lang)));
		nvps.add(new BasicNameValuePair("ver", "1"));
		nvps.add(new BasicNameValuePair("v2", "1"));
		// Sends one stage result: the stage number, its win value and the month it belongs to.
		nvps.add(new BasicNameValuePair("winStg", noStg + ""));
		nvps.add(new BasicNameValuePair("win", suuWin + ""));
		nvps.add(new BasicNameValuePair("winMon", noMon + ""));
		nvps.add(new BasicNameValuePair("mode", spu.getMode() + ""));
		nvps.add(new BasicNameValuePair("course", spu.getCourse() + ""));
		nvps.add(new BasicNameValuePair("undo", "0"));
		
		if (spu.isNeedSendNm()) {
			nvps.add(new BasicNameValuePair("nm", spu.getName()));
		}
		
		return sendPast1(MainActivity.URL_ADD_PAST1, nvps);
	}

	private String sendPast1(String url, List<NameValuePair> nvps) {
		String ret = send(url, nvps);
		
		String errmsg = null;
		if (ret.equals("err1")) {
			errmsg = getString(R.string.sc_errmsg1);
		} else if (ret.equals("err2")) {
			errmsg = getString(R.string.sc_errmsg2);
		} else {
			String[] results = ret.split("&");
			int retcd;
			try {
				retcd = Integer.parseInt(results[0]);
			} catch (Exception e) {
				retcd = -1;
			}
			if (retcd < 0) {
				//不明なエラーがあったとき
				if (results.length > 1 && results[1].length() > 0) {
					try {
						errmsg = URLDecoder.decode(results[1], "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
						errmsg = getString(R.string.sc_errmsg2);
					}
				} else {
					errmsg = getString(R.string.sc_errmsg0);
				}
			} else {
				// A parse failure here is ignored, leaving both retPast1 and the SPRank page as
				// they were.
				try {
					retPast1 = Integer.parseInt(results[2]);
					clearSPRank();
				} catch (Exception e) {}
			}
		}
		
		return errmsg;
	}
	
	/**
	 * Opens the dialog with a null title and the sending message.
	 */
	protected void tourokuHktg(final int id) {
		startTouroku(id, null, getString(R.string.hktg_sending));
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = hktgAdd();
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Util.log("SceneCommon#tourokuHktg", ret);
				
				endTouroku(id, ret);
			}
		}).start();
	}
	
	private String hktgAdd() {
		String errmsg;
		String url = MainActivity.URL_HKTG_ADD;
		SPUtil spu = SPUtil.getInstance(getBaseActivity());
		// Request fields go in the URL query; the request body carries the binary data.
		url = url + "?md=" + "hktgAdd" +
				("&id=") + spu.getId() + ("_") + spu.getStartDate();
		url = url + "&lang=" + getBaseActivity().getResources().getString(R.string.lang);
		url = url + "&ver=3";
		url = url + "&v2=1";

		InputStreamReader is = null;
		HttpURLConnection con = null;
		OutputStream out = null;
		
		try {
			con = (HttpURLConnection)new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/octet-stream");

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.connect();
			out = con.getOutputStream();
			
			// If building the data throws, the outer catch reports sc_errmsg2.
			out.write(getData2Bin().toByteArray());
			
			out.flush();
			
			is = new InputStreamReader(con.getInputStream());
			BufferedReader reader = new BufferedReader(is);
			
			// The first reply line is "code&message"; a missing line throws and is reported as
			// sc_errmsg2.
			String line = reader.readLine();
			String[] results = line.split("&");
			// A missing code counts as "-1" and a missing message becomes sc_errmsg0, which is
			// then run through URL decoding.
			String cd = results.length > 0 ? results[0] : "-1";
			String resOrErr = results.length > 1 ? results[1] : getString(R.string.sc_errmsg0);
			Util.log("hktgAdd cd=" + cd + " msg=" + resOrErr);
			
			// Only code "0" is success; any other code returns the decoded message.
			if (cd.equals("0")) {
				errmsg = null;
			} else {
				try {
					errmsg = URLDecoder.decode(resOrErr, "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
					errmsg = getString(R.string.sc_errmsg2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errmsg = getString(R.string.sc_errmsg2);
		} finally {
			try {
				if (is != null) is.close();
				if (out != null) out.close();
				if (con != null) con.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return errmsg;
	}
	
	/**
	 * Runs hktgGet, which loads the received data, then hktgGetOk, and closes the dialog with the
	 * first error met.
	 */
	protected void shutokuHktg(final int id, final String idStr, final long startDt) {
		startTouroku(id, null, getString(R.string.hktg_getting));
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String errmsg = hktgGet(idStr, startDt);
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Util.log("SceneCommon#shutokuHktg", errmsg);

				// The confirmation call goes out only after the data has been read and applied
				// without error.
				if (errmsg == null) {
					errmsg = hktgGetOk(idStr, startDt);
					
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					endTouroku(id, errmsg);
				} else {
					endTouroku(id, errmsg);
				}
			}
		}).start();
	}
	
	private String hktgGet(String idStr, long startDt) {
		String errmsg;
		String url = MainActivity.URL_HKTG_GET;
		InputStream is = null;
		HttpURLConnection cn = null;
		try {
			cn = (HttpURLConnection)new URL(url).openConnection();
			cn.setRequestMethod("POST");
			cn.setDoOutput(true);     
			OutputStreamWriter out=new OutputStreamWriter(cn.getOutputStream());
			SPUtil.getInstance(getBaseActivity());
			// The form body is written as plain text with no URL encoding of the values.
			out.write("id=" + idStr + ("_") + startDt);
			out.write("&lang=" + getBaseActivity().getResources().getString(R.string.lang));
			out.write("&ver=3");
			out.write("&v2=1");
			out.flush();
			out.close();
			is = cn.getInputStream();
			
			// The first byte is read as signed: 0 or more is the data version passed to
			// setBin2Data, and the rest of the stream is the zip.
			byte[] row = new byte[1];
			is.read(row);
			final byte ret = row[0];
			
			Util.log("SceneCommon#hktgGet", "ret=" + ret);
			
			// Negative codes -7, -6 and -5 have their own messages; any other code is shown with
			// its number.
			if (ret >= 0) {
				try {
					setBin2Data(is, row[0]);
					errmsg = null;
				} catch (Exception e) {
					e.printStackTrace();
					errmsg = getString(R.string.msgErrHktgDecode);
				}
			} else if (ret == -7) {
				errmsg = getString(R.string.msgErrHktgOnce);
			} else if (ret == -6) {
				errmsg = getString(R.string.msgErrHktgVer);
			} else if (ret == -5) {
				errmsg = getString(R.string.msgErrHktgNothing);
			} else {
				errmsg = getString(R.string.sc_errmsg0) + " error code=" + ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errmsg = getString(R.string.sc_errmsg2);
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {}
			try {
				if (cn != null) cn.disconnect();
			} catch (Exception e) {}
		}
		return errmsg;
	}
	
	/**
	 * Confirmation request; its reply has the same "code&message" form as hktgAdd's.
	 */
	private String hktgGetOk(String idStr, long startDt) {
		String errmsg;
		String url = MainActivity.URL_HKTG_GETOK;
		InputStreamReader is = null;
		BufferedReader reader = null;
		HttpURLConnection cn = null;
		try {
			cn = (HttpURLConnection)new URL(url).openConnection();
			cn.setRequestMethod("POST");
			cn.setDoOutput(true);     
			OutputStreamWriter out=new OutputStreamWriter(cn.getOutputStream());
			out.write("id=" + idStr + ("_") + startDt);
			out.write("&lang=" + getBaseActivity().getResources().getString(R.string.lang));
			out.flush();
			out.close();
			
			is = new InputStreamReader(cn.getInputStream());
			reader = new BufferedReader(is);
			
			String line = reader.readLine();
			String[] results = line.split("&");
			String cd = results.length > 0 ? results[0] : "-1";
			String resOrErr = results.length > 1 ? results[1] : getString(R.string.sc_errmsg0);
			Util.log("hktgGetOk cd=" + cd + " msg=" + resOrErr);
			
			if (cd.equals("0")) {
				errmsg = null;
			} else {
				try {
					errmsg = URLDecoder.decode(resOrErr, "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
					errmsg = getString(R.string.sc_errmsg2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errmsg = getString(R.string.sc_errmsg2);
		} finally {
			try {
				if (reader != null) reader.close();
				if (is != null) is.close();
			} catch (Exception e) {}
			try {
				if (cn != null) cn.disconnect();
			} catch (Exception e) {}
		}
		return errmsg;
	}
	
	/**
	 * The write order here must match setBin2Data's read order field by field, since the format
	 * has no field names.
	 */
	private ByteArrayOutputStream getData2Bin() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The record is one zip entry named "hktg" wrapping a DataOutputStream.
		ZipOutputStream zos = new ZipOutputStream(baos);
		zos.putNextEntry(new ZipEntry("hktg"));
		DataOutputStream dos = new DataOutputStream(zos);

		SPUtil spu = SPUtil.getInstance(getBaseActivity());

		// Header: start date, id, name, hktg date, then six flags and ints in the order
		// setBin2Data reads them.
		dos.writeLong(spu.getStartDate());
		dos.writeUTF(spu.getId());
		dos.writeUTF(spu.getName());
		dos.writeLong(spu.getHktgDt());
		Util.log("SceneCommon#getData2Bin", "hktgDt=" +
				Util.getStrDate(spu.getHktgDt()));
		dos.writeBoolean(spu.isSumiHyouka());
		dos.writeBoolean(spu.isNeedSendAll());
		dos.writeBoolean(spu.isNeedSendNm());
		dos.writeBoolean(spu.isNeedSendPast());
		dos.writeBoolean(spu.isNeedSendRen());
		dos.writeBoolean(spu.isNeedSendStg());
		dos.writeInt(spu.getSumiSendMon());
		dos.writeInt(spu.getRekiPg());
		dos.writeInt(spu.getPastPg());
		dos.writeInt(spu.getStgAd());
		dos.writeInt(spu.getMode());
		dos.writeInt(spu.getCourse());
		dos.writeBoolean(spu.isSound());
		dos.writeFloat(spu.getVolSe());
		dos.writeFloat(spu.getVolBgm());
		dos.writeInt(spu.getSetteiYohaku());
		dos.writeInt(spu.getSetteiSleep());
		
		SPReki spr = SPReki.getInstance(getBaseActivity());
		SPGame spg = SPGame.getInstance(getBaseActivity());
		SPGame2 spg2 = SPGame2.getInstance(getBaseActivity());

		// A count of mode/course pairs, then one block per pair.
		int suuMdCs = InitialScene.getSuuMdCs();
		dos.writeInt(suuMdCs);
		for (int i=0; i<suuMdCs; i++) {
			int mode = InitialScene.getMdByIx(i);
			int course = InitialScene.getCsByIx(i);
			dos.writeInt(mode);
			dos.writeInt(course);

			dos.writeBoolean(spu.isClrAll(mode, course));
			dos.writeInt(spu.getSuuClr(mode, course));

			// Each singleton is restarted for the pair, so its getters read that pair's saved
			// values.
			spr.restart(getBaseActivity(), mode, course);

			dos.writeInt(spr.getOpenSuuPlay());
			dos.writeLong(spr.getOpenLastDate());
			dos.writeInt(spr.getOpenSuuWin());
			writeBooleans(dos, spr.isOpenWins());
			writeBooleans(dos, spr.isPracWins());
			dos.writeInt(spr.getOpenRenFrom());
			dos.writeInt(spr.getOpenRenFromMax());
			dos.writeInt(spr.getOpenRenMax());

			spg.restart(getBaseActivity(), mode, course);

			dos.writeBoolean(spg.ariOpenContinue(false));
			dos.writeBoolean(spg.isPractice());
			dos.writeInt(spg.getNoPrac());
			
			// Cells are written in pairs, kind then answer, one byte each, keeping the low 8 bits.
			Map map = spg.loadGame(false);
			dos.writeInt(map.getSuuYoko());
			dos.writeInt(map.getSuuTate());
			int suu = map.getSuuYoko() * map.getSuuTate();
			for (int k=0; k<suu; k++) {
				dos.writeByte(map.getKind(k));
				dos.writeByte(map.answers[k]);
			}

			spg2.restart(getBaseActivity(), mode, course);

			// spg2.loadGame fills the same map with the active flags and the do list written next.
			spg2.loadGame(map, false);
			writeBooleans(dos, map.getActives());
			dos.writeInt(map.getStockIx());
			// ixDo, suuDo, then the first suuDo entries of aryDo as single bytes.
			dos.writeInt(map.ixDo);
			dos.writeInt(map.suuDo);
			for (int k=0; k<map.suuDo; k++) {
				dos.writeByte(map.aryDo[k]);
			}
			// Hint and undo counts are written for the non-practice save.
			dos.writeInt(spg2.getZanHint(false));
			dos.writeBoolean(spg2.isHint(false));
			Util.log("SceneCommon#getData2Bin", "isHint=" + spg2.isHint(false));
			
			//以下はバージョン2で追加
			dos.writeInt(spg2.getZanUndo(false));
		}
		// Restores the singletons to the current mode and course after the loop left them on the
		// last pair.
		spr.restart(getBaseActivity(), spu.getMode(), spu.getCourse());
		spg.restart(getBaseActivity(), spu.getMode(), spu.getCourse());
		spg2.restart(getBaseActivity(), spu.getMode(), spu.getCourse());

		// Closing the DataOutputStream also closes the zip stream, which finishes the entry before
		// the buffer is returned.
		dos.close();
		zos.close();
		baos.close();

		return baos;
	}
	
	/**
	 * version is the status byte from hktgGet and picks the parts of the layout that were added
	 * later.
	 */
	private void setBin2Data(InputStream is, int version) throws Exception {
		ZipInputStream zis = new ZipInputStream(is);
		// Reads the single entry getData2Bin writes.
		zis.getNextEntry();
		DataInputStream dis = new DataInputStream(zis);
		
		SPUtil spu = SPUtil.getInstance(getBaseActivity());
		
		spu.setStartDate(dis.readLong());
		spu.setId(dis.readUTF());
		spu.setName(dis.readUTF());
		// The hktg date is read to keep the position but is not stored.
		dis.readLong();
		spu.setSumiHyouka(dis.readBoolean());
		// these keys carry the sender's mode and course, so they are set once those are saved
		boolean[] needs = { dis.readBoolean(), dis.readBoolean(), dis.readBoolean(), dis.readBoolean(), dis.readBoolean() };
		// In write order: sumiSendMon, rekiPg and pastPg.
		int[] sumis = { dis.readInt(), dis.readInt(), dis.readInt() };
		spu.setStgAd(dis.readInt());
		spu.setMode(dis.readInt());
		spu.setCourse(dis.readInt());
		spu.save();
		spu.setNeedSendAll(needs[0]);
		spu.setNeedSendNm(needs[1]);
		spu.setNeedSendPast(needs[2]);
		spu.setNeedSendRen(needs[3]);
		spu.setNeedSendStg(needs[4]);
		spu.setSumiSendMon(sumis[0]);
		spu.setRekiPg(sumis[1]);
		spu.setPastPg(sumis[2]);
		spu.setSound(dis.readBoolean());
		spu.setVolSe(dis.readFloat());
		spu.setVolBgm(dis.readFloat());
		spu.setSetteiYohaku(dis.readInt());
		spu.setSetteiSleep(dis.readInt());
		
		SPReki spr = SPReki.getInstance(getBaseActivity());
		SPGame spg = SPGame.getInstance(getBaseActivity());
		SPGame2 spg2 = SPGame2.getInstance(getBaseActivity());

		// The pair count comes from the data, not from InitialScene.
		int suuMdCs = dis.readInt();
		for (int i=0; i<suuMdCs; i++) {
			int mode = dis.readInt();
			int course = dis.readInt();

			// Clear flag and count are stored by the mode and course read from the data.
			spu.setClrAll(dis.readBoolean(), mode, course);
			spu.setSuuClr(mode, course, dis.readInt());

			// Restarting for the read pair makes the setters below write that pair's save.
			spr.restart(getBaseActivity(), mode, course);
			
			spr.setOpenSuuPlay(dis.readInt());
			spr.setOpenLastDate(dis.readLong());
			spr.setOpenSuuWin(dis.readInt());
			spr.setOpenWins(readBooleans(dis));
			spr.setPracWins(readBooleans(dis));
			spr.setOpenRenFrom(dis.readInt());
			spr.setOpenRenFromMax(dis.readInt());
			spr.setOpenRenMax(dis.readInt());

			spg.restart(getBaseActivity(), mode, course);
			
			boolean continueOpen = dis.readBoolean();
			boolean practice = dis.readBoolean();
			if (version >= 3) {
				//途中保存をバージョンUPのとき引き継がない
				practice = false;
			}
			spg.setOpenContinue(continueOpen, practice);
			spg.setPractice(practice);
			spg.setNoPrac(dis.readInt());
			
			int suuYoko = dis.readInt();
			int suuTate = dis.readInt();
			// Negative sizes are rejected; the product is taken as a long so it cannot overflow
			// int, and readBytes rejects any count over Integer.MAX_VALUE.
			if (suuYoko < 0 || suuTate < 0) {
				throw new IOException("invalid map size: " + suuYoko + "x" + suuTate);
			}
			long suuCells = (long) suuYoko * suuTate;
			// Reads all cells at once: a 3 by 4 map has 12 cells and 24 bytes, with kind at 2k and
			// answer at 2k+1.
			byte[] cells = readBytes(dis, suuCells * 2);
			int suu = (int) suuCells;
			Map map = new Map(suu);
			map.initSize(suuYoko, suuTate);
			map.answers = new int[suu];
			for (int k=0; k<suu; k++) {
				// Masking with 0xff turns the signed bytes back into 0 to 255.
				map.setPie(k, cells[k * 2] & 0xff);
				map.answers[k] = cells[k * 2 + 1] & 0xff;
			}
			// The remaining count is set to the full cell count.
			map.setZan(suu);
			// The game is saved under the practice flag, which is false for data of version 3 or
			// higher.
			spg.saveGame(map, practice);

			spg2.restart(getBaseActivity(), mode, course);

			// Active flags and the do list are loaded into the same map before spg2 saves it.
			map.setActives(readBooleans(dis));
			int stockIx = dis.readInt();
			// A negative stock index means no tile is stocked.
			if (stockIx >= 0) map.stock(stockIx);
			map.ixDo = dis.readInt();
			map.suuDo = dis.readInt();
			// suuDo larger than the aryDo array is rejected before any entry is read.
			if (map.suuDo > map.aryDo.length) {
				throw new IOException("invalid suuDo: " + map.suuDo);
			}
			for (int k=0; k<map.suuDo; k++) {
				// Read unsigned, matching the single bytes getData2Bin writes.
				map.aryDo[k] = dis.readUnsignedByte();
			}
			
			// Hint count and hint flag are saved under the same practice flag as the game.
			spg2.setZanHint(dis.readInt(), practice);
			spg2.setHint(dis.readBoolean(), practice);
			Util.log("SceneCommon#setBin2Data", "isHint=" + spg2.isHint(practice));
			Util.log("SceneCommon#setBin2Data", "ver=" + version);
			//以下はバージョン2で追加
			if (version > 1) {
				spg2.setZanUndo(dis.readInt(), practice);
			} else {
				// Version 1 data has no undo count, so 1 is stored.
				spg2.setZanUndo(1, practice);
			}
			spg2.saveGame(map, practice);
			
			// Each pair's SPReki data is saved at the end of its own block.
			spr.save();
		}

		// Saves SPUtil, then restarts the singletons for the mode and course read from the data.
		spu.save();
		spr.restart(getBaseActivity(), spu.getMode(), spu.getCourse());
		spg.restart(getBaseActivity(), spu.getMode(), spu.getCourse());
		spg2.restart(getBaseActivity(), spu.getMode(), spu.getCourse());

		// Close errors are only printed, since all data has already been read and saved.
		try {
			dis.close();
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the count, then packs 8 flags per byte, first flag in the top bit; a short last byte
	 * is shifted left to fill the top bits.
	 */
	private static void writeBooleans(DataOutputStream dos, boolean[] bs) throws Exception {
		final int length = bs.length;
		dos.writeInt(length);
		// Example: [true, false, true] builds x = 0b101 with d at 5, so the byte written is 0b101
		// << 5 = 160.
		int x = 0, d = 8;
		for (int i=0; i<length; i++) {
			x <<= 1;
			if (bs[i]) x += 1;
			d--;
			if (d <= 0) {
				dos.writeByte(x);
				x = 0;
				d = 8;
			}
		}
		if (d < 8) {
			dos.writeByte(x << d);
		}
	}
	/**
	 * Reads exactly count bytes in chunks of up to 8192, because one read may return fewer bytes
	 * than asked for.
	 */
	private static byte[] readBytes(DataInputStream dis, long count) throws IOException {
		if (count < 0 || count > Integer.MAX_VALUE) {
			throw new IOException("invalid length: " + count);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		long rest = count;
		while (rest > 0) {
			// A -1 from read means the stream ended early, which throws EOFException.
			int n = dis.read(chunk, 0, (int) Math.min(chunk.length, rest));
			if (n < 0) throw new EOFException();
			buf.write(chunk, 0, n);
			rest -= n;
		}
		return buf.toByteArray();
	}
	/**
	 * Reads the count, then (count + 7) / 8 packed bytes, and takes each flag from the top bit.
	 */
	private static boolean[] readBooleans(DataInputStream dis) throws Exception {
		final int length = dis.readInt();
		if (length < 0) {
			throw new IOException("invalid length: " + length);
		}
		// The byte count uses long maths so a count near Integer.MAX_VALUE cannot overflow; byte
		// 160 for count 3 gives true, false, true.
		byte[] packed = readBytes(dis, ((long) length + 7) / 8);
		boolean[] bs = new boolean[length];
		int x = 0, d = 0, p = 0;
		for (int i=0; i<length; i++) {
			if (d <= 0) {
				x = packed[p++] & 0xff;
				d = 8;
			}
			bs[i] = ((x & 0x80) != 0);
			x <<= 1;
			d--;
		}
		return bs;
	}
	
	/**
	 * Posts the form to url and returns the raw reply body, "err1" or "err2"; a stored hktg date
	 * stops any request.
	 */
	private String send(String url, List<NameValuePair> nvps) {
		Util.log("SceneCommon#send", "url=" + url);
		
		// With a positive hktg date, a "-1&message" reply is returned without a request, so
		// sendAdd shows sc_errmsg_hktg as the error.
		long dtHktg = SPUtil.getInstance(getBaseActivity()).getHktgDt();
		if (dtHktg > 0) {
			try {
				return "-1&" +
						URLEncoder.encode(getString(R.string.sc_errmsg_hktg), "utf-8");
			} catch (Exception e) {
				return "err1";
			}
		}

		// Stays "err1" when the status is not 200.
		String ret = "err1";

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(url);
			request.setHeader("Content-Type","application/x-www-form-urlencoded");
			
			// Appends the app version, OS and device fields to the caller's list before encoding
			// it as UTF-8.
			nvps.add(new BasicNameValuePair("verMani", Util.getVersionName(getBaseActivity())));
			nvps.add(new BasicNameValuePair("os", Util.getVerOS()));
			nvps.add(new BasicNameValuePair("term", Util.getNmTerm()));
			request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			
			HttpResponse response = httpClient.execute(request);
			int resCode = response.getStatusLine().getStatusCode();
			Util.log("SceneCommon#send", "resCode=" + resCode);
			if (resCode == 200) {
				String resType = response.getEntity().getContentType().getValue();
				Util.log("SceneCommon#send", "resType=" + resType);
				ret = EntityUtils.toString(response.getEntity());
				Util.log("SceneCommon#send", "ret=" + ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = "err2";
		}
		
		// Runs after both the success and the exception path.
		httpClient.getConnectionManager().shutdown();
		return ret;
	}

	/**
	 * Fetches stage files from no onward; on success gottenNo is set to the last number fetched.
	 */
	protected void shutoku(final int id, String title, String msg,
			final int no, final String fnm) {
		Util.log("SceneCommon#shutoku", "cd=" + id + " no=" + no + " fnm=" + fnm);
		startTouroku(id, title, msg);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = sendGetStg(no, fnm);
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Util.log("SceneCommon#shutoku", ret);
				if (ret == null) {
					// Example: no 5 with getSuuAll 3 writes fnm5, fnm6 and fnm7 and stores 7.
					SPUtil.getInstance(getBaseActivity()).setGottenNo(no + getSuuAll - 1);
					save();
				}
				
				endTouroku(id, ret);
			}
		}).start();
	}
	
	protected String sendGetStg(int no, String fnm) {
		String ret = null;
		InputStream is = null;
		HttpURLConnection cn = null;
		
		try {
			cn = (HttpURLConnection)new URL(MainActivity.URL_GET).openConnection();
			cn.setRequestMethod("POST");
			cn.setDoOutput(true);     
			OutputStreamWriter out=new OutputStreamWriter(cn.getOutputStream());
			out.write("no=" + no);
			out.write("&id=" + SPUtil.getInstance(getBaseActivity()).getId()
					+("_") + SPUtil.getInstance(getBaseActivity()).getStartDate());
			out.write("&ver=1");
			out.write("&lang=" + getBaseActivity().getResources().getString(R.string.lang));
			out.write("&mode=" + SPUtil.getInstance(getBaseActivity()).getMode());
			out.write("&course=" + SPUtil.getInstance(getBaseActivity()).getCourse());
			out.write("&undo=0");
			out.write("&verMani=" + Util.getVersionName(getBaseActivity()));
			out.write("&os=" + Util.getVerOS());
			out.write("&term=" + Util.getNmTerm());
			out.flush();
			out.close();
			is = cn.getInputStream();
			// The first reply byte is the status: 0 means files follow, 2 and 3 have their own
			// messages, and anything else, including -1 at end of stream, is shown with its code.
			int x = is.read();
			switch (x) {
				case 0:
					// One byte for the file count, so at most 255 files.
					getSuuAll = is.read();
					
					for (int i=0; i<getSuuAll; i++) {
						Util.log("SceneCommon#sendGetStg", "i=" + fnm + (no + i));
						// Each file is named fnm plus its number; the first failed write ends the
						// loop with an error.
						x = writeDataFromIs(is, fnm + (no + i));
						if (x < 0) {
							ret = getString(R.string.sc_errmsg4) + " error code=" + x;
							break;
						}
					}
					
					break;
				case 2:
					ret = getString(R.string.sc_errmsg_02);
					break;
				case 3:
					ret = getString(R.string.sc_errmsg_03);
					break;
				default:
					ret = getString(R.string.sc_errmsg0) + " error code=" + x;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = getString(R.string.sc_errmsg2);
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {}
			try {
				if (cn != null) cn.disconnect();
			} catch (Exception e) {}
		}
		
		return ret;
	}
	
	/**
	 * Reads one length-prefixed block from is and writes it to the private file fnm, returning 0,
	 * or -1 when the stream ends early.
	 */
	protected int writeDataFromIs(InputStream is, String fnm) throws Exception {
		// The file is opened and emptied before reading, so an early end still leaves a short or
		// empty file.
		OutputStream fos = getBaseActivity().openFileOutput(fnm, Context.MODE_PRIVATE);
		
		try {
			// The length is two bytes, low byte first: 16 then 2 gives 16 + 2*256 = 528.
			int suuByte = is.read() + (is.read() * 256);
			byte[] row = new byte[suuByte];
			int offset = 0;
			// Loops because one read may return only part of the block.
			while (offset < suuByte) {
				int len = is.read(row, offset, suuByte - offset);
				if (len < 0) {
					// stream ended before all bytes arrived
					return -1;
				}
				offset += len;
			}
			
			fos.write(row);
			return 0;
		} finally {
			fos.close();
		}
	}

	/**
	 * Fetches one file and stores no as gottenNoPrac on success.
	 */
	protected void shutokuMon(final int id, String title, String msg,
			final int no, final String fnm) {
		startTouroku(id, title, msg);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = sendGetMon(no, fnm);
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Util.log("SceneCommon#shutokuMon", ret);
				if (ret == null) {
					SPUtil.getInstance(getBaseActivity()).setGottenNoPrac(no);
					save();
				}
				
				endTouroku(id, ret);
			}
		}).start();
	}
	
	protected String sendGetMon(int no, String fnm) {
		String ret = null;
		InputStream is = null;
		HttpURLConnection cn = null;
		
		try {
			cn = (HttpURLConnection)new URL(MainActivity.URL_GET).openConnection();
			cn.setRequestMethod("POST");
			cn.setDoOutput(true);     
			OutputStreamWriter out=new OutputStreamWriter(cn.getOutputStream());
			out.write("no=" + no);
			out.write("&id=" + SPUtil.getInstance(getBaseActivity()).getId()
					+("_") + SPUtil.getInstance(getBaseActivity()).getStartDate());
			// suu=1 asks for one item, and the reply is written to fnm whatever count byte comes
			// back.
			out.write("&suu=1");
			out.write("&lang=" + getBaseActivity().getResources().getString(R.string.lang));
			out.write("&mode=" + SPUtil.getInstance(getBaseActivity()).getMode());
			out.write("&course=" + SPUtil.getInstance(getBaseActivity()).getCourse());
			out.write("&undo=0");
			out.write("&verMani=" + Util.getVersionName(getBaseActivity()));
			out.write("&os=" + Util.getVerOS());
			out.write("&term=" + Util.getNmTerm());
			out.flush();
			out.close();
			is = cn.getInputStream();
			int x = is.read();
			switch (x) {
				case 0:
					// The count byte is read to keep the stream position; only one file follows.
					getSuuAll = is.read();
					Util.log("SceneCommon#sendGetMon", "getSuuAll=" + getSuuAll);
					
					x = writeDataFromIs(is, fnm);
					if (x < 0) {
						ret = getString(R.string.sc_errmsg4) + " error code=" + x;
						break;
					}
					
					break;
				case 2:
					ret = getString(R.string.sc_errmsg_02);
					break;
				default:
					ret = getString(R.string.sc_errmsg0) + " error code=" + x;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = getString(R.string.sc_errmsg2);
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {}
			try {
				if (cn != null) cn.disconnect();
			} catch (Exception e) {}
		}
		
		return ret;
	}

	/**
	 * okMoninf is reset on the calling thread before the worker starts.
	 */
	protected void getMonInf(final int id, String title, String msg, final int no) {
		okMoninf = false;
		startTouroku(id, title, msg);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = sendMonInf(no);
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Util.log("SceneCommon#getMonInf", ret);
				if (ret == null) {
					okMoninf = true;
				}
				
				Util.log("SceneCommon#getMonInf", "cd=" + id + " ok=" + okMoninf);
				endTouroku(id, ret);
			}
		}).start();
	}
	
	/**
	 * Posts a request for item no and parses a short comma-separated text reply.
	 */
	protected String sendMonInf(int no) {
		String ret = null;
		InputStream is = null;
		HttpURLConnection cn = null;
		
		try {
			cn = (HttpURLConnection)new URL(MainActivity.URL_MONINF).openConnection();
			cn.setRequestMethod("POST");
			cn.setDoOutput(true);     
			OutputStreamWriter out=new OutputStreamWriter(cn.getOutputStream());
			out.write("no=" + no);
			out.write("&ver=1");
			out.write("&mode=" + SPUtil.getInstance(getBaseActivity()).getMode());
			out.write("&course=" + SPUtil.getInstance(getBaseActivity()).getCourse());
			out.write("&undo=0");
			out.write("&verMani=" + Util.getVersionName(getBaseActivity()));
			out.write("&os=" + Util.getVerOS());
			out.write("&term=" + Util.getNmTerm());
			out.flush();
			out.close();
			is = cn.getInputStream();
			//ストリームの最大値は256と決め打ち
			byte[] row = new byte[256];
			int offset = 0;
			while (true) {
				// Reads until the stream ends or the buffer is full; at 256 bytes the requested
				// length is 0, read returns 0 and the loop stops.
				int len = is.read(row, offset, row.length - offset);
				if (len <= 0) break;
				offset += len;
			}
			String str = new String(row, 0, offset);
			Util.log("<SceneCommon#sendMonInf> str=" + str);
			// Example reply "0,12,40": code 0, then winMoninf 12 and suuMoninf 40.
			String[] strs = str.split(",");
			int x = Integer.parseInt(strs[0]);
			switch (x) {
				case 0:
					winMoninf = Integer.parseInt(strs[1]);
					suuMoninf = Integer.parseInt(strs[2]);
					Util.log("SceneCommon#sendMonInf", "winMoninf=" + winMoninf +
							" suuMoninf=" + suuMoninf);
					break;
				case 2:
					ret = getString(R.string.sc_errmsg_02);
					break;
				default:
					ret = getString(R.string.sc_errmsg0) + " error code=" + x;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = getString(R.string.sc_errmsg2);
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {}
			try {
				if (cn != null) cn.disconnect();
			} catch (Exception e) {}
		}
		
		return ret;
	}
	
	///// オンライン関連　end /////
	
	private int getIxOfVolume(float vol) {
		// Truncates to a level: 0.6 / 0.25 = 2.4 gives 2, and 1.0 gives 4.
		return (int)(vol / VOL_ZOUGEN);
	}
	
	/**
	 * Inverse of getIxOfVolume: level 3 gives 0.75.
	 */
	public static float getVolumeOfIx(int ix) {
		return (float)ix * VOL_ZOUGEN;
	}

}
