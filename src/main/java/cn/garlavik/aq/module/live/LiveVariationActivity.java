/*
 * Shows a variation line against the position it branched from, using a name and two boards passed
 * in the launching Intent. The variation board is drawn with its stones numbered from the branch
 * point. The prev and next buttons and the seek bar step through its history, each step being an
 * undo or redo followed by updateFeature and a redraw. The menu can share a JPEG snapshot of the
 * board or replay the history into a new board and write it as an SGF file.
 */
package cn.garlavik.aq.module.live;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.garlavik.aq.common.sgf.SgfWriter;
import cn.garlavik.aq.core.model.Chain;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.GameResult;
import cn.garlavik.aq.core.model.Move;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.ImageSaver;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.aq.util.TextUtil;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.board.StoneColor;
import cn.garlavik.lib.board.StoneView;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;

import com.warkiz.widget.IndicatorSeekBar;

import java.io.File;

public class LiveVariationActivity extends BaseActivity {

    /**
     * Intent extra keys shared by start and initViews.
     */
    protected static final String KEY_NAME = "KEY_NAME";
    protected static final String KEY_ORIGINAL = "KEY_ORIGINAL";
    protected static final String KEY_VARIATION = "KEY_VARIATION";

    private String mName;

    private FeatureBoard mVariationBoard;
    private FeatureBoard mOriginalBoard;

    private BoardView mBoardView;
    private View mToolbar;
    private IndicatorSeekBar mProgressBar;

    public static void start(Context context, String name, FeatureBoard originalBoard, FeatureBoard variationBoard) {
        // Nothing is launched without a variation. A missing original board is caught later in
        // initViews, which then closes the screen.
        if (variationBoard == null) {
            return;
        }
        Intent intent = new Intent(context, LiveVariationActivity.class);
        intent.putExtra(KEY_NAME, name);
        intent.putExtra(KEY_ORIGINAL, originalBoard);
        intent.putExtra(KEY_VARIATION, variationBoard);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_variation);
        initViews();
    }

    private void initViews() {
        try {
            mName = getIntent().getStringExtra(KEY_NAME);
            mOriginalBoard = (FeatureBoard) getIntent().getSerializableExtra(KEY_ORIGINAL);
            mVariationBoard = (FeatureBoard) getIntent().getSerializableExtra(KEY_VARIATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The screen cannot draw without both boards, so it closes when either extra is missing or
        // could not be read.
        if (mOriginalBoard == null || mVariationBoard == null) {
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mName);

        mBoardView = findViewById(R.id.board);
        mBoardView.setShowHighlightCoordinates(false);
        mBoardView.setDrawNumberStyle(0);

        mToolbar = findViewById(R.id.toolbar);

        Button prev = findViewById(R.id.prev);
        prev.setOnClickListener(this::onPrevClick);
        Button next = findViewById(R.id.next);
        next.setOnClickListener(this::onNextClick);

        mProgressBar = findViewById(R.id.progress);
        mProgressBar.setOnSeekChangeListener(new SeekChangeListener() {
            @Override
            public void onStopTracking(IndicatorSeekBar seekBar) {
                // Moves the variation to the released position by the difference. For example, at
                // move 5 a drag to 8 redoes 3 moves and a drag to 2 undoes 3.
                int currentMoveNumber = mVariationBoard.getCurrentMoveNumber();
                int progress = seekBar.getProgress();
                if (currentMoveNumber < progress) {
                    redoMoves(Math.abs(currentMoveNumber - progress));
                } else if (currentMoveNumber > progress) {
                    undoMoves(Math.abs(currentMoveNumber - progress));
                }
            }
        });
        // The seek bar range is set before the first redraw so it matches the history already
        // loaded.
        updateSeekBar();

        refreshBoard();
        // The layout for the current orientation is applied here, and again by
        // onConfigurationChanged.
        applyOrientation(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.live_variation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_share) {
            // The capture runs on the main thread and the file writing off it. The drawing cache is
            // enabled, copied and destroyed in that order so the cache exists only while it is read.
            mBoardView.setDrawingCacheEnabled(true);
            mBoardView.buildDrawingCache();
            Bitmap board = Bitmap.createBitmap(mBoardView.getDrawingCache());
            mBoardView.destroyDrawingCache();
            mBoardView.setDrawingCacheEnabled(false);
            new Thread() {
                @Override
                public void run() {
                    // 保存为jpg文件
                    File jpgFile = new File(StoragePaths.getDirectory(3) + AppInfo.getVersionName() + "-" + TextUtil.currentTimestamp() + ".jpg");
                    ImageSaver.saveAsJpeg(board, jpgFile.getAbsolutePath());

                    try {
                        // From Android N the file is shared through a FileProvider content URI.
                        // Older versions get a plain file URI.
                        Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(LiveVariationActivity.this,
                                AppInfo.getAuthority(), jpgFile) : Uri.fromFile(jpgFile);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, AppInfo.getVersionName()));
                        startActivity(Intent.createChooser(intent, getTitle()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            return true;
        } else if (id == R.id.action_save_sgf) {
            showSaveSgfDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In landscape the toolbar moves right of the board, and in portrait below it. Passing 0 to
     * addRule clears the rule for the other orientation so the two rules never combine. Every call
     * also sets the window to fullscreen.
     */
    private void applyOrientation(Configuration newConfig) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.addRule(RelativeLayout.BELOW, 0);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.board);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.board);
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        mToolbar.setLayoutParams(layoutParams);
    }

    private void onPrevClick(View v) {
        undoAndRefresh();
    }

    private void onNextClick(View v) {
        redoAndRefresh();
    }

    private void redoMoves(int number) {
        // Stops early once no future move is left, so an oversized count redoes only what exists.
        // The features and the board are refreshed once, after the loop.
        for (int i = 0; i < number; i++) {
            if (mVariationBoard.getGame().hasFuture()) {
                redo();
            } else {
                break;
            }
        }
        mVariationBoard.updateFeature();
        refreshBoard();
    }

    private void undoMoves(int number) {
        // Like redoMoves, but stops once no past move is left.
        for (int i = 0; i < number; i++) {
            if (mVariationBoard.getGame().hasPast()) {
                undo();
            } else {
                break;
            }
        }
        mVariationBoard.updateFeature();
        refreshBoard();
    }

    private void undo() {
        mVariationBoard.undoInternal(false);
    }

    private void redo() {
        mVariationBoard.redoInternal(false);
    }

    /**
     * A single step also moves the seek bar, because its progress must follow the current move
     * number.
     */
    private void undoAndRefresh() {
        undo();
        mVariationBoard.updateFeature();
        updateSeekBar();
        refreshBoard();
    }

    private void redoAndRefresh() {
        redo();
        mVariationBoard.updateFeature();
        updateSeekBar();
        refreshBoard();
    }

    private void updateSeekBar() {
        // The bar spans the whole variation history, from 0 to its size. It is disabled when the
        // history is empty.
        int size = mVariationBoard.getGame().getHistory().size();
        if (size > 0) {
            mProgressBar.setEnabled(true);
            mProgressBar.setMax(size);
            mProgressBar.setProgress(mVariationBoard.getCurrentMoveNumber());
        } else {
            mProgressBar.setEnabled(false);
        }
    }

    private void refreshBoard() {
        // Redraws from scratch: every stone of every chain is added again. A stone is numbered
        // only if it was played after the original board's current move, and its number counts
        // from there. For example, with the original at move 120, stone 123 shows 3 and stone 118
        // shows no number.
        mBoardView.removeAllStones();
        for (Chain chain : mVariationBoard.getGame().getChains()) {
            for (Stone stone : chain.getStones()) {
                StoneView view = mBoardView.addStone(stone);
                boolean drawNumber = false;
                if (stone.number > mOriginalBoard.getCurrentMoveNumber()) {
                    view.setNumber(stone.number - mOriginalBoard.getCurrentMoveNumber());
                    drawNumber = true;
                }
                view.setDrawNumber(drawNumber);
            }
        }
        // The highlight marks the original board's current move, which is the branch point, not
        // the variation's latest stone.
        Move move = mOriginalBoard.getCurrentMove();
        if (move != null) {
            mBoardView.setHighlightStone(move.getStone());
        }
    }


    /**
     * Prefills the dialog with empty player names, the game's result and komi, and a name made
     * from the app version and a timestamp. The OK listener is set on the button after show, so an
     * empty file name leaves the dialog open instead of dismissing it.
     */
    private void showSaveSgfDialog() {
        Game game = mVariationBoard.getGame();
        GameResult gameResult = game.getGameResult();
        float komi = game.getKomi();

        // Without a result the field starts empty.
        String resultStr = gameResult != null ? gameResult.toString() : "";
        String name = AppInfo.getVersionName() + "-" + TextUtil.currentTimestamp();

        View view = ViewInflater.inflate(this, R.layout.dialog_save_sgf);
        EditText tvBlackName = view.findViewById(R.id.black_name);
        tvBlackName.setText("");
        EditText tvWhiteName = view.findViewById(R.id.white_name);
        tvWhiteName.setText("");
        EditText tvResult = view.findViewById(R.id.result);
        tvResult.setText(resultStr);
        EditText tvKomi = view.findViewById(R.id.komi);
        tvKomi.setText(String.valueOf(komi));
        EditText tvFileName = view.findViewById(R.id.file_name);
        tvFileName.append(name);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_save_sgf);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNeutralButton(R.string.dialog_cancel, null);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> saveSgfFile(tvFileName, tvBlackName, tvWhiteName, tvKomi, tvResult, dialog, v));
    }

    /**
     * 保存SGF文件
     *
     * @param tvFileName  文件名文本
     * @param tvBlackName 黑方名称文本
     * @param tvWhiteName 白方名称文本
     * @param tvKomi      贴目文本
     * @param tvResult    结果文本
     * @param dialog      对话框
     * @param v           视图
     */
    private void saveSgfFile(EditText tvFileName, EditText tvBlackName, EditText tvWhiteName, EditText tvKomi, EditText tvResult, AlertDialog dialog, View v) {
        // An empty file name returns without saving, and the dialog stays open.
        if (TextUtils.isEmpty(tvFileName.getText())) {
            return;
        }
        // The history is replayed into a fresh GoBoard. Board coordinates are 0-based and
        // MoveFactory.createMove takes 1-based row then column, e.g. x=3,y=0 becomes (1,4).
        GoBoard goBoard = new GoBoard(mVariationBoard.getBoardSize(), 0);
        for (Move move : mVariationBoard.getGame().getHistory()) {
            Stone stone = move.getStone();
            MoveFactory moveFactory;
            if (stone.isPassStone()) {
                // A pass has no intersection, so it becomes a pass move for the same colour.
                moveFactory = MoveFactory.createPassMove(stone.color == StoneColor.BLACK);
            } else {
                moveFactory = MoveFactory.createMove(stone.intersection.y + 1, stone.intersection.x + 1, new GoStone(stone.color == StoneColor.BLACK));
            }
            // Moves are replayed in history order, so the new board ends in the same position as
            // the variation.
            goBoard.makeMove(moveFactory);
        }
        // The file is written on a background thread. The toast and dismiss happen right away,
        // without waiting for the write to finish.
        new Thread() {
            @Override
            public void run() {
                SgfWriter.write(goBoard, tvBlackName.getText().toString(), tvWhiteName.getText().toString(), tvKomi.getText().toString(), tvResult.getText().toString(), mName,
                        StoragePaths.getDirectory(2) + tvFileName.getText().toString());
            }
        }.start();
        ToastUtil.showResource(R.string.toast_save_sgf);
        dialog.dismiss();
    }


}
