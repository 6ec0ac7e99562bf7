/*
 * Developer parameter screen. The constructor stops the engine, builds the screen through init and
 * startGamen, then restarts the engine. A button click reaches onClick, which dispatches on the
 * button's tag and either opens a choice popup or leaves the scene. The chosen index comes back
 * through selectedPopup, which matches on the popup id, writes the matching range or index into
 * SPUtil preferences, saves them and calls repaint to rebuild the screen from the stored values.
 * ichiShikomi carries the clicked slot from onClick to selectedPopup.
 */
package jp.telnono.shisen;

import android.view.KeyEvent;

import java.io.IOException;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.adt.color.Color;

//==========================
public class DevScene
    extends
    SceneCommon
    implements
    ButtonSprite.OnClickListener
{

  /**
   * Each button gets one of these tags through setTag, and onClick switches on it to decide what
   * the click does.
   */
  private static final int TAG_BTN_FIRST = 1;

  private static final int TAG_BTN_PTN = 2;

  private static final int TAG_BTN_BACK = 3;

  private static final int TAG_BTN_START = 4;

  /**
   * Tags 5 to 8 stand for four slot buttons; onClick's default branch turns tag 5..8 into slot
   * 0..3 by subtracting this base.
   */
  private static final int TAG_BTN_SHIKOMI = 5; // 5,6,7,8

  private static final int TAG_BTN_MISS = 9;

  private static final int TAG_BTN_EASY = 10;

  private static final int TAG_BTN_ = 11;

  /**
   * Each row is a from/to range. Row i is shown as "Lv " + (MISS.length - i), so index 0 reads Lv
   * 6 and index 5 reads Lv 1. The row chosen in the "easy" popup is saved as the miss range.
   */
  public static final int[][] MISS = { { 1, 99 }, //Lv 6
      { 100, 199 }, //Lv 5
      { 200, 229 }, //Lv 4
      { 230, 259 }, //Lv 3
      { 260, 269 }, //Lv 2
      { 270, 271 }, //Lv 1
      };

  /**
   * From/to ranges offered by the "ptn" popup. The last row starts at 0, so getStrFromTo shows it
   * as the no-range label instead of "0 ～ 999".
   */
  private static final int[][] PTN = { { 1, 19 }, { 20, 39 }, { 40, 59 },
      { 60, 79 }, { 80, 99 }, { 100, 999 }, { 0, 999 } };

  /**
   * From/to ranges offered by the "first" popup; the trailing {0, 99} row is likewise shown as the
   * no-range label.
   */
  private static final int[][] FIRST = { { 1, 4 }, { 5, 9 }, { 10, 14 },
      { 15, 99 }, { 0, 99 } };

  /**
   * Groups of grids, one group per grid size, with each grid holding cell values. getStrPtn reads
   * only the first grid of a group for its size label. A group's index is what setDevShikomi
   * stores for a slot.
   */
  public static final int[][][][] PTNS = new int[][][][] {
      { //2x2
      { { 0, 1 }, { 1, 0 }, }, },
      { // 2x3
      { { 0, 1, 2 }, { 2, 0, 1 }, }, { { 0, 1, 2 }, { 1, 2, 0 }, }, },
      { // 3x2
      { { 0, 1 }, { 1, 2 }, { 2, 0 }, }, { { 0, 2 }, { 2, 1 }, { 1, 0 }, }, },
      {// 2x4
      { { 0, 1, 2, 3 }, { 3, 0, 1, 2 } }, { { 0, 1, 2, 3 }, { 3, 2, 0, 1 } },
          { { 0, 1, 2, 3 }, { 1, 2, 3, 0 } }, }, {// 4x2
      { { 0, 2 }, { 1, 3 }, { 2, 0 }, { 3, 1 } }, { { 0, 2 }, { 1, 3 },
      { 2, 1 }, { 3, 0 } }, { { 0, 1 }, { 1, 3 }, { 2, 0 }, { 3, 2 } }, }, {// 3x4
      { { 0, 3, 5, 2 }, { 1, 4, 0, 1 }, { 2, 5, 3, 4 } },
          { { 0, 3, 1, 2 }, { 5, 1, 4, 0 }, { 4, 3, 2, 5 } }, }, {// 4x3
      { { 0, 2, 4 }, { 1, 3, 5 }, { 5, 0, 1, }, { 4, 2, 3 } },
          { { 0, 1, 2 }, { 3, 4, 5 }, { 5, 0, 3 }, { 2, 1, 4 } }, }, {// 4x4
      { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 6, 0, 7, 1 }, { 2, 5, 3, 4 } },
          { { 0, 1, 2, 3 }, { 4, 3, 5, 0 }, { 2, 5, 6, 7 }, { 6, 7, 4, 1 }, },
          { { 0, 4, 7, 1 }, { 5, 1, 5, 0 }, { 3, 6, 2, 6 }, { 2, 4, 7, 3 } },
      } };

  /**
   * Slot labels used by getStrInfShikomi, taken by position in the same order as the indexes it is
   * given.
   */
  private static final String[] NM_PTNS = { "左", "右",
      };

  /**
   * Loaded by prepareSoundAndMusic and played at the start of every onClick.
   */
  private Sound btnPressedSound;

  /**
   * Slot index 0..3 of the slot button last clicked. It must keep its value until the "shikomi"
   * popup answers in selectedPopup.
   */
  private int ichiShikomi;

  // ---------------------------------------------
  public static String getStrFromTo(int fr, int to)
  {
    // A from value of 0 marks an unrestricted row, which gets the fixed label; otherwise, for
    // example, (1, 19) gives "1 ～ 19".
    if ( fr == 0 ) { return "指定なし"; }
    return fr + " ～ " + to;
  }

  private static String getStrPtn(int ix)
  {
    // Any index outside PTNS, including the -1 saved for a cleared slot, gets the none label.
    if ( ix < 0 || ix >= PTNS.length ) { return "なし"; }
    final int[][] ptn = PTNS[ix][0];
    // Rows by columns of the group's first grid; for example, group 4 has 4 rows of 2 and gives
    // "4x2".
    return ptn.length + "x" + ptn[0].length;
  }

  public static String getStrInfShikomi(final int[] iPtns)
  {
    // Appends "label:size" plus a separator for each index, so the result keeps a trailing
    // separator and is empty for an empty array.
    String ret = "";
    for ( int i = 0; i < iPtns.length; i++ ) {
      ret += NM_PTNS[i] + ":" + getStrPtn(iPtns[i]) + "、";
    }
    return ret;
  }

  // ----------------------------------------------
  public DevScene(final MultiSceneActivity base)
  {
    super(base);

    //開発者用シーンの時は、エンジンストップ・スタート
    this.getBaseActivity().getEngine().stop();
    // The whole screen is built while the engine is stopped, so the engine never runs over a
    // half-built scene.
    init();
    this.getBaseActivity().getEngine().start();

  }

  // ---------------------------------------------
  @Override
  public void init()
  {
    Util.log("DevScene#init");

    // The font has to be loaded first, because every text and button label in startGamen uses
    // fontNormal.
    loadFontNormal();

    startGamen();
  }

  @Override
  public void prepareSoundAndMusic()
  {
    try {
      //MP3
      this.btnPressedSound = SoundFactory.createSoundFromAsset(this
          .getBaseActivity().getSoundManager(), this.getBaseActivity(),
          "se_maoudamashii_system46.mp3");
    } catch (final IOException e) {
      // On failure the stack trace is only printed, and the sound field is left unset.
      e.printStackTrace();
    }
  }

  private void startGamen()
  {
    addTextShadow(this, "開発者用　パラメータ指定", MainActivity.W2, MainActivity.H - 40,
        MainActivity.W, this.fontNormal, Color.WHITE, Color.BLACK,
        HorizontalAlign.LEFT, this.getBaseActivity()
            .getVertexBufferObjectManager());
    {
      // The stored value is the MISS row index picked earlier, not a level.
      final int easyv = SPUtil.getInstance(this.getBaseActivity())
          .getDevEasyLv();
      // Uses the same conversion as the popup, so a stored index of 0 shows "Lv 6".
      final String ez = "Lv " + (MISS.length - easyv);

      // A blue band 118 pixels high whose children use its local coordinates, so y = 60 is about
      // its vertical middle.
      final Rectangle r = new Rectangle(0, 0, MainActivity.W, 118, this
          .getBaseActivity().getVertexBufferObjectManager());
      r.setColor(Color.BLUE);
      r.setPosition(MainActivity.W2, MainActivity.H - 160);
      this.attachChild(r);

      {
        addTextShadow(r, "簡単さ", 160, 60, 320, this.fontNormal, Color.WHITE,
            Color.BLACK, HorizontalAlign.LEFT, this.getBaseActivity()
                .getVertexBufferObjectManager());

        addTextShadow(r, ez, 480, 60, 320, this.fontNormal, Color.YELLOW,
            Color.BLACK, HorizontalAlign.LEFT, this.getBaseActivity()
                .getVertexBufferObjectManager());

        final ButtonSprite btn = getBtn();
        textOnBtn(btn, "変更");
        // Positions are centres, so this puts the button's right edge against the right edge of
        // the screen.
        btn.setPosition(MainActivity.W - btn.getWidth() / 2, 60);
        btn.setTag(TAG_BTN_EASY);
        btn.setOnClickListener(this);
        r.attachChild(btn);
        // Without a registered touch area the button gets no clicks; stopGamen clears these areas
        // again.
        this.registerTouchArea(btn);

      }

    }

    //btn Start
    {
      final ButtonSprite btn = getBtn();
      textOnBtn(btn, "ゲーム開始");
      // Start sits at a quarter of the screen width and Back at three quarters, both at y = 80.
      btn.setPosition(MainActivity.W2 - MainActivity.W2 / 2, 80);
      btn.setTag(TAG_BTN_START);
      btn.setOnClickListener(this);
      this.attachChild(btn);
      this.registerTouchArea(btn);
    }
    // 戻る
    {
      final ButtonSprite btn = getBtn();
      textOnBtn(btn, "戻る");
      btn.setPosition(MainActivity.W2 + MainActivity.W2 / 2, 80);
      btn.setTag(TAG_BTN_BACK);
      btn.setOnClickListener(this);
      this.attachChild(btn);
      this.registerTouchArea(btn);

    }

  }

  private void stopGamen()
  {
    // Clears every entity and touch area so startGamen can rebuild the screen from current
    // preferences.
    this.clearTouchAreas();
    this.detachChildren();
  }

  // ---------------------------------------------
  private void repaint()
  {
    // The screen is cleared before it is rebuilt, so the new entities and touch areas don't stack
    // on top of the old ones.
    stopGamen();
    startGamen();
  }

  // ---------------------------------------------
  @Override
  public void onClick(final ButtonSprite pButtonSprite,
      final float pTouchAreaLocalX, final float pTouchAreaLocalY)
  {
    this.btnPressedSound.play();

    switch (pButtonSprite.getTag())
    {
    case TAG_BTN_FIRST:
      //Select dialog
      {
        // Choices follow the order of the FIRST rows, so the index that comes back in
        // selectedPopup indexes FIRST directly.
        final String[] tt = new String[FIRST.length];
        for ( int i = 0; i < FIRST.length; i++ )
          tt[i] = getStrFromTo(FIRST[i][0], FIRST[i][1]);
        popup("first", "最初に取れる数", tt, true);
      }
      break;
    case TAG_BTN_PTN:
      //Select dialog
      {
        final String[] tt = new String[PTN.length];
        for ( int i = 0; i < PTN.length; i++ )
          tt[i] = getStrFromTo(PTN[i][0], PTN[i][1]);
        popup("ptn", "選択肢の多さ", tt, true);
      }
      break;
    case TAG_BTN_EASY:
      // Select dialog
      {
        final String[] tt = new String[MISS.length];
        for ( int i = 0; i < MISS.length; i++ )
          tt[i] = "Lv " + (MISS.length - i);
        popup("easy", "簡単さ", tt, true);
      }
      break;
    case TAG_BTN_START:
      startNew();
      break;
    case TAG_BTN_BACK:
      final MultiSceneActivity a = this.getBaseActivity();
      // Textures are reset before the activity goes back to its initial scene.
      a.getResourceUtil().resetAllTexture();
      a.backToInitial();

      break;
    default:
      // Any tag from 5 to 8 belongs to a slot button.
      if ( pButtonSprite.getTag() >= TAG_BTN_SHIKOMI
          && pButtonSprite.getTag() < TAG_BTN_SHIKOMI + 4 ) {
        // Select dialog
        this.ichiShikomi = pButtonSprite.getTag() - TAG_BTN_SHIKOMI;
        // One entry per PTNS group plus a final none entry at index PTNS.length, which
        // selectedPopup reads as clearing the slot.
        final String[] tt = new String[PTNS.length + 1];
        for ( int i = 0; i < tt.length - 1; i++ )
          tt[i] = getStrPtn(i);
        tt[tt.length - 1] = "なし";
        popup("shikomi", "仕込むパターン", tt, true);
      } else {
        // Any other tag opens a notice with no choices; its empty id lands in the final else of
        // selectedPopup.
        popup("", "※準備中です。 バージョンアップまで お待ちください。", null, false);
      }
    }
  }

  private void startNew()
  {

    final MainScene mainScene = new MainScene(getBaseActivity(), false, false,
        -1);
    // The new MainScene is set on the engine and then handed to the activity.
    this.getBaseActivity().getEngine().setScene(mainScene);
    this.getBaseActivity().appendScene(mainScene);
  }

  //================================
  @Override
  protected void selectedPopup(String popupId, int ix, String btnTxt)
  {
    Util.log("DevScene#selectedPopup", "id=" + popupId + " ix=" + ix + " btn="
        + btnTxt);

    // Every branch closes the popup first. An index outside the table, such as a cancelled choice,
    // then leaves the preferences and the screen as they were.
    if ( popupId.equals("first") ) {
      closePopup();
      if ( ix >= 0 && ix < FIRST.length ) {
        // Both ends of the range are written before a single save.
        SPUtil.getInstance(this.getBaseActivity()).setDevSuuFirst(
            FIRST[ix][0]);
        SPUtil.getInstance(this.getBaseActivity())
            .setDevSuuFirstTo(FIRST[ix][1]);
        SPUtil.getInstance(this.getBaseActivity()).save();
        repaint();
      }

    } else if ( popupId.equals("ptn") ) {
      closePopup();
      if ( ix >= 0 && ix < PTN.length ) {
        SPUtil.getInstance(this.getBaseActivity()).setDevSuuPtn(
            PTN[ix][0]);
        SPUtil.getInstance(this.getBaseActivity())
            .setDevSuuPtnTo(PTN[ix][1]);
        SPUtil.getInstance(this.getBaseActivity()).save();
        repaint();
      }

    } else if ( popupId.equals("easy") ) {
      closePopup();
      if ( ix >= 0 && ix < MISS.length ) {
        // The row index itself is stored as well as its range, because startGamen reads the index
        // back to show the level.
        SPUtil.getInstance(this.getBaseActivity()).setDevEasyLv(ix);

        SPUtil.getInstance(this.getBaseActivity()).setDevSuuMiss(
            MISS[ix][0]);
        SPUtil.getInstance(this.getBaseActivity())
            .setDevSuuMissTo(MISS[ix][1]);

        SPUtil.getInstance(this.getBaseActivity()).save();
        repaint();
      }

    } else if ( popupId.equals("shikomi") ) {
      closePopup();
      // Index PTNS.length is the appended none entry and becomes -1.
      if ( ix >= 0 && ix < PTNS.length ) {
        SPUtil.getInstance(this.getBaseActivity()).setDevShikomi(
            this.ichiShikomi, ix);
      } else if ( ix == PTNS.length ) {
        // last entry "なし" clears the pattern
        SPUtil.getInstance(this.getBaseActivity()).setDevShikomi(
            this.ichiShikomi, -1);
      } else {
        // No save or repaint in this case, and the popup is already closed.
        return;
      }
      SPUtil.getInstance(this.getBaseActivity()).save();
      repaint();
    } else {
      // Unknown ids, including the empty id of the notice popup, only close the popup.
      closePopup();
    }

  }

  //-----------------------
  @Override
  public boolean dispatchKeyEvent(final KeyEvent ev)
  {
    // Every key event is reported as not handled here.
    return false;
  }

}
