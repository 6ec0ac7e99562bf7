package jp.telnono.shisen;

import android.view.KeyEvent;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.adt.color.Color;

/**
 * キー入力を受け取れるシーンの基底クラスです。
 * The activity hands key events to the scene on top of its scene list through dispatchKeyEvent.
 */
public abstract class KeyListenScene extends Scene {

	private MultiSceneActivity baseActivity;

	/**
	 * コンストラクタです。
	 * The sound effects are loaded here; init() is left to each concrete scene's constructor.
	 * @param baseActivity このシーンが実装されているアクティビティーオブジェクト
	 */
	public KeyListenScene(MultiSceneActivity baseActivity) {
		super();
		this.baseActivity = baseActivity;
		// Called before the subclass constructor body and its field initializers run, so an
		// override must not rely on subclass fields being set yet.
		prepareSoundAndMusic();
	}

	public MultiSceneActivity getBaseActivity() {
		return baseActivity;
	}

	/** 初期化 */
	public abstract void init();

	/** 効果音・BGMの読み込み */
	public abstract void prepareSoundAndMusic();

	/** キー入力。falseなら未処理 */
	public abstract boolean dispatchKeyEvent(KeyEvent e);

	public abstract void stopMusic();

	public abstract void restartMusic();

	/**
	 * 影付きテキストを追加します。
	 * The text is centred at (x, y) in the parent; when shadowColor is not null a copy in that colour
	 * is attached first, 1px to the right and 1px down. wrapWidth and align are not applied.
	 * @return 本体のテキスト
	 */
	public Text addTextShadow(IEntity parent, String text, float x, float y, float wrapWidth,
			Font font, Color color, Color shadowColor, HorizontalAlign align,
			VertexBufferObjectManager vbom) {
		if (shadowColor != null) {
			// Attached before the main text, so the main text is drawn over it.
			Text shadow = new Text(x + 1, y - 1, font, text, vbom);
			shadow.setColor(shadowColor);
			parent.attachChild(shadow);
		}
		Text main = new Text(x, y, font, text, vbom);
		main.setColor(color);
		parent.attachChild(main);
		return main;
	}

	/**
	 * タグ付きで影付きテキストを追加します。detachChild(tag)で影ごと外せます。
	 * Without a shadow the text itself carries the tag; with one, both sit in a tagged holder at
	 * the parent's origin.
	 */
	public Text addTextShadow(IEntity parent, int tag, String text, float x, float y, float wrapWidth,
			Font font, Color color, Color shadowColor, HorizontalAlign align,
			VertexBufferObjectManager vbom) {
		if (shadowColor == null) {
			Text main = addTextShadow(parent, text, x, y, wrapWidth, font, color, null, align, vbom);
			// No holder is needed here: detaching by this tag removes the single text.
			main.setTag(tag);
			return main;
		}
		// The holder adds no offset, so x and y still mean positions in the parent, and detaching
		// the holder removes both texts together.
		Entity holder = new Entity();
		holder.setTag(tag);
		parent.attachChild(holder);
		return addTextShadow(holder, text, x, y, wrapWidth, font, color, shadowColor, align, vbom);
	}
}
