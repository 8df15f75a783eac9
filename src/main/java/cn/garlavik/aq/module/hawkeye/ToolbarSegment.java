/*
 * Drives the move-navigation toolbar of the hawk-eye screen. Previous and next buttons and a seek
 * bar step through the game, and a toggle button overlays an estimated territory map. Each step is
 * applied to two boards in lockstep: model.featureBoard holds the history, move numbers and
 * display features, and model.goBoard is the board the analyzer and territory tracker read. After
 * each step the activity is asked to refresh. The territory map is computed on demand, its black
 * and white point counts are kept in fields for getSummaryText, and any reported board change
 * hides it again.
 */
package cn.garlavik.aq.module.hawkeye;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.Move;
import cn.garlavik.aq.module.common.AppSettings;
import cn.garlavik.aq.module.main.GoThemeManager;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.aq.view.TerrainMapView;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.segment.BaseSegment;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.StoneColor;
import cn.garlavik.lib.board.theme.GoTheme;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.common.geometry.IntLocation;
import cn.garlavik.lib.game.board.go.analysis.GoAnalyzer;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.game.board.go.territory.TerritoryTracker;

import com.warkiz.widget.IndicatorSeekBar;

import java.util.LinkedList;

public class ToolbarSegment extends BaseSegment<HawkEyeModel> implements BoardView.BoardChangeListener {

	private Button moyoButton;

	private IndicatorSeekBar progressBar;

	private TerrainMapView terrainMapView;

	/**
	 * The analyzer and the tracker are both bound to model.goBoard when created, so they read
	 * whatever position goBoard holds when showTerrainMap runs; goBoard must therefore stay on
	 * featureBoard's current move.
	 */
	private GoAnalyzer boardAnalyzer;

	private TerritoryTracker territoryFinder;

	private int blackTerritory;

	private int whiteTerritory;

	public ToolbarSegment(BaseActivity activity, HawkEyeModel data) {
		super(activity, data);
		initViews();
	}

	private void initViews() {
		GoTheme goTheme = GoThemeManager.getInstance().getTheme(AppSettings.getThemeStyle());
		terrainMapView = (TerrainMapView) findView(R.id.terrain_map);
		terrainMapView.setBlackAreaColor(goTheme.terrainTheme.blackAreaColor);
		terrainMapView.setWhiteAreaColor(goTheme.terrainTheme.whiteAreaColor);
		terrainMapView.setDisplayCoordinate(AppSettings.isDisplayCoordinates());
		// The same cut-off is used when counting territory in showTerrainMap: a point counts for
		// black above 0.4 and for white below -0.4.
		terrainMapView.setThreshold(0.4f);

		// 展开布局
		model.contentView = findView(R.id.toolbar);
		model.container = (LinearLayout) findView(R.id.expandable_layout);

		// 上一手
		findView(R.id.prev).setOnClickListener((v) -> {
			onPrevClick(v);
		});

		// 下一手
		findView(R.id.next).setOnClickListener((v) -> {
			onNextClick(v);
		});

		// 形势判断
		moyoButton = (Button) findView(R.id.moyo);
		moyoButton.setOnClickListener((v) -> {
			onMoyoClick(v);
		});

		progressBar = (IndicatorSeekBar) findView(R.id.progress);
		progressBar.setOnSeekChangeListener(new SeekChangeListener() {

			@Override
			public void onStopTracking(IndicatorSeekBar seekbar) {
				// Runs only when the finger is released. The gap between the shown move and the
				// chosen one is replayed as a batch, e.g. from 12 to 5 undoes 7 moves; equal
				// values do nothing.
				int from = model.featureBoard.getCurrentMoveNumber();
				int to = seekbar.getProgress();
				if (from < to) {
					redoMoves(Math.abs(from - to));
				} else if (from > to) {
					undoMoves(Math.abs(from - to));
				}
			}
		});

		boardAnalyzer = new GoAnalyzer(model.goBoard);
		territoryFinder = new TerritoryTracker(model.goBoard);
	}

	private void onPrevClick(View v) {
		undoAndRefresh();
	}

	private void onNextClick(View v) {
		redoAndRefresh();
	}

	private void undoAndRefresh() {
		undoOneMove();

		// 展示
		model.featureBoard.updateFeature();
		// Single steps resync the seek bar here, whereas the batch moves in undoMoves and
		// redoMoves leave the bar where it was already set.
		updateSeekBar();
		((HawkEyeActivity) activity).refreshBoard();
	}

	private void undoOneMove() {
		// 撤销一手棋
		model.featureBoard.undoInternal(false);
		// Both boards are undone together so they stay on the same move; skipping either would
		// make the territory map disagree with the stones shown.
		model.goBoard.undo();
	}

	private void redoAndRefresh() {
		redoOneMove();

		// 展示
		model.featureBoard.updateFeature();
		updateSeekBar();
		((HawkEyeActivity) activity).refreshBoard();
	}

	private void redoOneMove() {
		Move move = model.featureBoard.redoInternal(false);
		if(move != null) {
			if(move.getStone().isPassStone()) {
				// A pass is replayed as a pass for the same colour, keeping goBoard's turn order
				// in step with featureBoard.
				model.goBoard.makeMove(MoveFactory.createPassMove(move.getStone().color == StoneColor.BLACK));
			} else {
				Intersection intersection = move.getStone().intersection;
				// The intersection's 0-based x and y become a 1-based location with the row first,
				// e.g. x=3, y=15 becomes (16, 4).
				model.goBoard.makeMove(MoveFactory.createMove(new IntLocation(intersection.y + 1, intersection.x + 1),
						new GoStone(move.getStone().color == StoneColor.BLACK)));
			}
		}
	}

	private void undoMoves(int count) {
		for(int i = 0; i < count; i++) {
			// Stops early at the start of the game, so a count larger than the history does no
			// harm; features are then recomputed once for the whole batch.
			if(model.featureBoard.getGame().hasPast()) {
				undoOneMove();
			} else {
				break;
			}
		}

		if(count != 0) {
			// 展示
			model.featureBoard.updateFeature();
		}
		((HawkEyeActivity) activity).refreshBoard();
	}

	private void redoMoves(int count) {
		for(int i = 0; i < count; i++) {
			if(model.featureBoard.getGame().hasFuture()) {
				redoOneMove();
			} else {
				break;
			}
		}

		if(count != 0) {
			// 展示
			model.featureBoard.updateFeature();
		}
		((HawkEyeActivity) activity).refreshBoard();
	}

	private void onMoyoClick(View v) {
		// A non-null map on the view is the only record of whether the overlay is showing. The
		// title is rescheduled afterwards because getSummaryText switches between captures and
		// territory on this state.
		if(terrainMapView.getTerrainMap() != null) {
			hideTerrainMap();
		} else {
			showTerrainMap();
		}
		((HawkEyeActivity) activity).scheduleTitleUpdate();
	}

	@Override
	public void onBoardChanged() {
		// A board change makes the computed territory out of date, so the map is dropped rather
		// than left showing.
		hideTerrainMap();
	}

	/**
	 * 隐藏地图
	 */
	private void hideTerrainMap() {
		if(terrainMapView.getTerrainMap() != null) {
			terrainMapView.setTerrainMap(null);
		}
	}

	/**
	 * 显示地图
	 */
	private void showTerrainMap() {
		// 确定领地情况
		boardAnalyzer.analyze();
		// Analysis runs before the tracker update, which then supplies the dead black and white
		// stones used below.
		territoryFinder.update();

		// 查找黑子、白子领地
		LinkedList<BoardPoint> deadBlackStones = territoryFinder.getDeadStones(true);
		LinkedList<BoardPoint> deadWhiteStones = territoryFinder.getDeadStones(false);

		// Holds 1 for a living black stone, -1 for a living white stone, and 0 for empty points
		// and dead stones; row i, column j maps to goBoard position (i+1, j+1).
		int[][] livingStones = new int[19][19];
		for(int i = 0; i < 19; i++) {
			for(int j = 0; j < 19; j++) {
				BoardPoint boardPoint = model.goBoard.getPosition(i + 1, j + 1);
				if(boardPoint != null) {
					GamePiece piece = boardPoint.getPiece();
					if(piece != null) {
						if(piece.isOwnedByPlayer1()) {
							// 黑子的领地
							boolean isDead = false;
							if(deadBlackStones.contains(boardPoint)) {
								// 领地内的子是死子
								isDead = true;
							}
							if(!isDead) {
								livingStones[i][j] = 1;
							}
						} else {
							// 白子的领地
							boolean isDead = false;
							if(deadWhiteStones.contains(boardPoint)) {
								// 领地内的子是死子
								isDead = true;
							}
							if(!isDead) {
								livingStones[i][j] = -1;
							}
						}
					}
				}
			}
		}

		float[][] tempMatrix = MatrixUtils.toFloatMatrix(livingStones);
		// 361 = 19 x 19 entries, row by row, so point (i, j) sits at i*19 + j, the same layout
		// featureBoard.getBoard() uses below.
		float[] mapData = new float[361];
		for(int i = 0; i < 19; i++) {
			System.arraycopy(tempMatrix[i], 0, mapData, i * 19, 19);
		}

		// 黑子
		int blackTerrainGridCount = 0;
		// 白子
		int whiteTerrainGridCount = 0;
		for(float value : mapData) {
			// Values are compared as whole percentages. 0.45 becomes 45 and counts for black
			// against 40, -0.41 becomes -41 and counts for white, and exactly 0.4 gives 40, which
			// counts for neither.
			value = Math.round(value * 100);
			if(value < (-terrainMapView.getThreshold()) * 100) {
				whiteTerrainGridCount++;
			} else if(value > (terrainMapView.getThreshold()) * 100) {
				blackTerrainGridCount++;
			}
		}

		// 计算黑子和白子的领地范围
		this.blackTerritory = blackTerrainGridCount;
		this.whiteTerritory = whiteTerrainGridCount;
		Log.e("ToolbarSegment", "B:" + this.blackTerritory + " W:" + this.whiteTerritory);

		// 移除领地上的子
		for(int i = 0; i < 19; i++) {
			for(int j = 0; j < 19; j++) {
				// Where featureBoard shows a stone of the same colour as the living stone, the map
				// value is zeroed, so the overlay colours only points not covered by that stone.
				if(livingStones[i][j] == 1) {
					byte stone = model.featureBoard.getBoard()[i * 19 + j];
					if(stone == 1) {
						mapData[i * 19 + j] = 0;
					}
				} else if(livingStones[i][j] == -1) {
					byte stone = model.featureBoard.getBoard()[i * 19 + j];
					if(stone == -1) {
						mapData[i * 19 + j] = 0;
					}
				}
			}
		}

		terrainMapView.setTerrainMap(mapData);
	}

	/**
	 * 设置滑块位置
	 */
	public void seekToMove(int moveIndex) {
		// The bar is moved first, then the boards walk from the current move to moveIndex with the
		// same batch logic as the seek bar.
		progressBar.setProgress(moveIndex);
		int from = model.featureBoard.getCurrentMoveNumber();
		int to = moveIndex;
		if(from < to) {
			redoMoves(Math.abs(from - to));
		} else if(from > to) {
			undoMoves(Math.abs(from - to));
		}
	}

	/**
	 * 刷新进度条
	 */
	public void updateSeekBar() {
		int moveCount = model.featureBoard.getGame().getHistory().size();
		// With an empty history the bar is disabled instead of being given a maximum of 0.
		// Otherwise its range is the history size and the thumb sits on the current move.
		if(moveCount > 0) {
			progressBar.setEnabled(true);
			progressBar.setMax(moveCount);
			progressBar.setProgress(model.featureBoard.getCurrentMoveNumber());
		} else {
			progressBar.setEnabled(false);
		}
	}

	public String getSummaryText() {
		Game game = model.featureBoard.getGame();
		String info = activity.getString(R.string.capture) + " " + getString(R.string.black_simple) + ":" + game.getBlacksCaptures()
				+ " - " + getString(R.string.white_simple) + ":" + game.getWhitesCaptures();

		if(terrainMapView.getTerrainMap() != null) {
			// 显示地图时
			String blackScore = activity.getString(R.string.moyo) + " " + getString(R.string.black_simple) + ":" + blackTerritory;
			// White's figure adds komi to its point count, then shows both parts in brackets.
			String whiteScore = " - " + getString(R.string.white_simple) + ":" + (whiteTerritory + game.getKomi()) + "(" + whiteTerritory + "+" + game.getKomi() + ")";
			return blackScore + whiteScore;
		}
		return info;
	}
}
