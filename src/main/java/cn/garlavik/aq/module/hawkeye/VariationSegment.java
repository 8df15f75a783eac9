/*
 * Fills the variations tab. For the current move it picks an engine heat map stored with the SGF
 * data, draws the policy, value and playout numbers on the heat map view, and lists the ten
 * best-scoring candidates. Tapping a listed candidate replays its variation on a copy of the
 * feature board and opens the variation screen with the boards before and after. updateHeatMap
 * must run before a tap, because it sets the colour that the replay starts with.
 */
package cn.garlavik.aq.module.hawkeye;

import android.graphics.Point;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.module.common.AnalyseMoveViewHolder;
import cn.garlavik.aq.module.common.AppSettings;
import cn.garlavik.aq.module.variation.VariationActivity;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.view.HeatMapView;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.segment.BaseSegment;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.view.RecyclerViewEx;
import cn.garlavik.lib.gtp.GtpCoordinates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class VariationSegment extends BaseSegment<HawkEyeModel> {

	private HeatMapView heatMapView;

	private DelegateAdapter<AnalyseMove> variationAdapter;

	private RecyclerViewEx variationList;

	public VariationSegment(BaseActivity activity, HawkEyeModel data) {
		super(activity, data);
		initViews();
	}

	private void initViews() {
		heatMapView = (HeatMapView) findView(R.id.heat_map);
		heatMapView.setDisplayCoordinate(AppSettings.isDisplayCoordinates());

		// 变化图列表
		variationList = (RecyclerViewEx) ViewInflater.inflate(activity, R.layout.vw_alternative_list).findViewById(R.id.table);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		variationList.setLayoutManager(layoutManager);
		variationList.setNestedScrollingEnabled(false);
		variationAdapter = new DelegateAdapter<AnalyseMove>(variationList, false) {
			@NonNull
			@Override
			public ItemDelegate<AnalyseMove> resolveDelegate(Object data) {
				return new AnalyseMoveViewHolder();
			}
		};
		variationList.setAdapter(variationAdapter);
		variationList.setOnItemClickListener((parent, position, view) -> {
			onVariationClick(parent, position, view);
		});

		View headerView = ViewInflater.inflate(activity, R.layout.item_analyse_move_header);
		variationAdapter.addHeader(headerView);
	}

	/**
	 * Negated so sorting puts the highest score first.
	 */
	private static int compareByScore(AnalyseMove o1, AnalyseMove o2) {
		return -Float.compare(o1.getScore(), o2.getScore());
	}

	public void updateHeatMap() {
		float[] policys = new float[361];
		float[] values = new float[361];
		int[] playouts = new int[361];
		// Policy defaults to 0, while value and playouts start at -1 to mark points with no engine
		// data.
		for(int i = 0; i < values.length; i++) {
			values[i] = -1;
		}
		for(int i = 0; i < playouts.length; i++) {
			playouts[i] = -1;
		}
		List<AnalyseMove> analyseMoves = null;
		int bestPosition = -1;
		Map<String, AnalyseMove> heatMap;
		// 记录是黑棋还是白棋
		boolean isBlack;
		int moveNumber = model.featureBoard.getCurrentMoveNumber();
		// Before any move, the heat map of the first non-pass move is shown with black to play.
		// Otherwise the map stored on the next move is used, and the side to play is the opposite
		// of the previous move's colour.
		if(moveNumber <= 0) {
			// 如果当前没有落子，显示黑棋第一手
			heatMap = model.sgf.getMovesWithoutPass().get(0).mHeatMap;
			isBlack = true;
		} else {
			if(moveNumber < model.sgf.getMovesWithoutPass().size()) {
				SGFMove nextMove = model.sgf.getMovesWithoutPass().get(moveNumber);
				isBlack = !model.sgf.getMovesWithoutPass().get(moveNumber - 1).mIsBlack;
				heatMap = nextMove.mHeatMap;
			} else {
				// 如果当前没有对应热力图
				SGFMove lastMove = model.sgf.getMovesWithoutPass().get(model.sgf.getMovesWithoutPass().size() - 1);
				isBlack = !lastMove.mIsBlack;
				// Past the last non-pass move, the map stored on the SGF itself is used.
				heatMap = model.sgf.mHeatMap;
			}
		}
		if(heatMap != null && !heatMap.isEmpty()) {
			analyseMoves = new ArrayList<>();
			float maxScore = -1;
			for(Map.Entry<String, AnalyseMove> entry : heatMap.entrySet()) {
				AnalyseMove analyseMove = entry.getValue();
				Point position = GtpCoordinates.toPoint(analyseMove.mCoordinate, model.featureBoard.getBoardSize());
				// Points are flattened as x + y * size, e.g. x=3, y=2 on 19 lines gives 41; a pass
				// gives a negative index and is skipped.
				int index = position.x + position.y * model.featureBoard.getBoardSize();
				// 避免 pass 显示在热力图里
				if(index < 0) {
					continue;
				}
				// This colour is what onVariationClick later uses for the first move of the
				// candidate's variation.
				analyseMove.mColor = isBlack ? (byte) 1 : (byte) -1;
				analyseMoves.add(analyseMove);
				policys[index] = analyseMove.mPolicy;
				values[index] = analyseMove.mValue;
				playouts[index] = analyseMove.mPlayouts;
				float score = analyseMove.getScore();
				// bestPosition ends on the highest-scoring point, which becomes the highlight;
				// maxScore starts at -1 so any higher score replaces it.
				if(score > maxScore) {
					maxScore = score;
					bestPosition = index;
				}
			}
			Collections.sort(analyseMoves, (o1, o2) -> compareByScore(o1, o2));

			// Only the top ten are kept. With 14 candidates, entries 10 to 13 have their points
			// reset so the heat map shows just the listed moves.
			if(analyseMoves.size() > 10) {
				for(int i = 10; i < analyseMoves.size(); i++) {
					Point position = GtpCoordinates.toPoint(analyseMoves.get(i).mCoordinate, model.featureBoard.getBoardSize());
					int index = position.x + position.y * model.featureBoard.getBoardSize();
					// 避免 pass 显示在热力图里
					if(index < 0) {
						continue;
					}
					policys[index] = 0;
					values[index] = -1;
					playouts[index] = -1;
				}
				analyseMoves = analyseMoves.subList(0, 10);
			}

			variationAdapter.setItems(analyseMoves);
			heatMapView.setHighlightPosition(bestPosition);
			heatMapView.setMapData(policys, values, playouts);
		} else {
			variationAdapter.clearItems();
			heatMapView.setMapData(null, null, null);
		}
	}

	private void onVariationClick(RecyclerView parent, int position, View view) {
		// Adapter positions count header rows, so the header count is removed before indexing
		// items.
		int itemIndex = position - variationAdapter.getHeaderCount();
		if(itemIndex >= 0 && itemIndex < variationAdapter.size()) {
			AnalyseMove move = variationAdapter.getItem(itemIndex);
			try {
				// beforeBoard stays at the current position while afterBoard receives the whole
				// variation.
				FeatureBoard beforeBoard = model.featureBoard.clone();
				FeatureBoard afterBoard = beforeBoard.clone();
				boolean secondMove = false;
				for(String variation : move.mVariations) {
					Point point = GtpCoordinates.toPoint(variation, model.featureBoard.getBoardSize());
					int index = point.x + point.y * model.featureBoard.getBoardSize();
					if(index < 0) {
						// Colours alternate from the candidate's colour: with colour 1 and moves
						// a, b, c, moves a and c are played as 1 and move b as the next player.
						afterBoard.playPassMoveInternal(secondMove ? FeatureBoard.getNextPlayer(move.mColor) : move.mColor, false);
					} else {
						afterBoard.playMoveInternal(index, secondMove ? FeatureBoard.getNextPlayer(move.mColor) : move.mColor, new HashSet<>(), false);
					}
					secondMove = !secondMove;
				}
				afterBoard.updateFeature();
				VariationActivity.start(activity, move, beforeBoard, afterBoard);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getTabTitle() {
		return getString(R.string.tab_title_variations);
	}

	public View getListView() {
		return variationList;
	}
}
