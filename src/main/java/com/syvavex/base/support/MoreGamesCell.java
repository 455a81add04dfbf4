/*
 * Grid cell showing one game's name and icon. The child views are found only after inflation
 * finishes, so setGame must be called after onFinishInflate. setGame puts each word of the name on
 * its own line and loads the icon through ImagesCache. A loaded image whose URL no longer matches
 * the cell's current game is ignored, which keeps a late image out of a reused cell.
 */
package com.syvavex.base.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.zenberel.utils.ImagesCache;

public class MoreGamesCell extends RelativeLayout {
	
	private MoreGamesActivity.Game game;
	private ImageView iconView;
	private TextView nameView;
	
	public MoreGamesCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		iconView = (ImageView) findViewById(R.id.iconView);
		nameView = (TextView) findViewById(R.id.nameView);
	}
	
	public MoreGamesActivity.Game getGame() {
		return game;
	}
	
	public void setGame(MoreGamesActivity.Game game) {
		this.game = game;
		nameView.setText(game.getName());
		
		String name = game.getName();
		if (name.contains(" ")) name = name.replace(" ", "\n");
		nameView.setText(name);
		
		// Clears any icon left from a previous game until the new one loads.
		iconView.setImageBitmap(null);
		ImagesCache.getInstance().loadImage(game.getIconUrl(), true, false, 
				new ImagesCache.OnImageLoadedListener() {

			@Override
			public void imageLoaded(String url, Bitmap image, boolean instant) {
				// The cell may have been given another game since this request began, so the URL
				// is checked against the current one.
				if (url.equals(MoreGamesCell.this.game.getIconUrl())) {
					iconView.setImageBitmap(image);
				}
			}

			@Override
			public void imageError(String url) { }
			
		});
	}

}
