/*
 * Turns lines of Leela engine output into AnalyseMove objects in two formats. fromInfo reads
 * space-separated key/value tokens whose numbers are integers in ten-thousandths, with everything
 * after "pv" as the variation. fromSummary matches the human-readable summary line, which gives
 * percentages, and tries a layout with LCB before one without it. Both return null on input they
 * cannot read. getScore folds LCB, playouts, win rate and prior into one float.
 */
package cn.garlavik.aq.core.engine.leela;

import android.text.TextUtils;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.lib.base.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Leela解析着点
 */
public class LeelaAnalyseMove extends AnalyseMove {

    private static final long serialVersionUID = 42L;

    /**
     * 从摘要行中解析点位，分析次数，胜率，先验概率，变化
     */
    private static Pattern mSummaryPattern = Pattern.compile("^ *(\\w\\d*) -> *(\\d+) \\(V: ([^%)]+)%\\) \\(N: ([^%)]+)%\\) PV: (.+).*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * 从摘要行中解析点位，分析次数，胜率，LCB胜率，先验概率，变化
     */
    private static Pattern mSummaryLCBPattern = Pattern.compile("^ *(\\w\\d*) -> *(\\d+) \\(V: ([^%)]+)%\\) \\(LCB: ([^%)]+)%\\) \\(N: ([^%)]+)%\\) PV: (.+).*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * 下限置信值
     */
    private float mLcb;

    /**
     * 通过info信息来创建着点
     */
    public static LeelaAnalyseMove fromInfo(String info) {
        try {
            LeelaAnalyseMove move = new LeelaAnalyseMove();
            // Tokens are read as key then value until "pv". For "move D4 visits 120 winrate 5234
            // prior 812 lcb 5100 order 0 pv D4 Q16", coordinate is D4, playouts 120, value 0.5234,
            // policy 0.0812, lcb 0.51 and the variations are [D4, Q16]; unknown keys such as
            // "order" are skipped together with their value.
            String[] items = info.trim().split(" ");
            for (int i = 0; i < items.length; i++) {
                String key = items[i];
                if (key.equals("pv")) {
                    List<String> variations = new ArrayList<>(Arrays.asList(items));
                    // The pre-increment skips the "pv" token itself, so the variation starts at
                    // the first move after it.
                    List<String> subList = variations.subList(++i, items.length);
                    move.mVariations = new String[subList.size()];
                    subList.toArray(move.mVariations);
                    break;
                }

                // The pre-increment consumes the value token; a key left without a value at the
                // end throws, and the catch below turns that into null.
                String value = items[++i];
                // 坐标
                if (key.equals("move")) {
                    move.mCoordinate = value;
                }
                // 分析次数
                if (key.equals("visits")) {
                    move.mPlayouts = NumberUtil.parseInt(value);
                }
                // 胜率
                if (key.equals("winrate")) {
                    // Win rate arrives in ten-thousandths: 5234 becomes 0.5234.
                    move.mValue = NumberUtil.parseInt(value) / 10000f;
                }
                // 先验概率
                if (key.equals("prior")) {
                    move.mPolicy = NumberUtil.parseInt(value) / 10000f;
                }
                // 下限置信值
                if (key.equals("lcb")) {
                    move.mLcb = NumberUtil.parseInt(value) / 10000f;
                }
            }
            return move;

        } catch (Exception e) {
            // Any parse failure yields null, which the caller skips.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过摘要信息来创建着点
     */
    public static LeelaAnalyseMove fromSummary(String summary) {
        // Example: "Q16 ->  1523 (V: 52.34%) (LCB: 51.10%) (N: 18.20%) PV: Q16 D4" gives playouts
        // 1523, value 0.5234, lcb 0.511, policy 0.182 and variations [Q16, D4].
        Matcher matcher2 = mSummaryLCBPattern.matcher(summary);
        if (matcher2.find()) {
            LeelaAnalyseMove move = new LeelaAnalyseMove();
            move.mCoordinate = matcher2.group(1);
            move.mPlayouts = NumberUtil.parseInt(matcher2.group(2));
            move.mValue = NumberUtil.parseFloat(matcher2.group(3)) / 100f;
            move.mLcb = NumberUtil.parseFloat(matcher2.group(4)) / 100f;
            move.mPolicy = NumberUtil.parseFloat(matcher2.group(5)) / 100f;
            String content = matcher2.group(6);
            if (!TextUtils.isEmpty(content)) {
                move.mVariations = content.trim().split(" ");
            }
            return move;
        }
        // Lines without an LCB field land here, and mLcb stays 0.
        Matcher matcher1 = mSummaryPattern.matcher(summary);
        if (matcher1.find()) {
            LeelaAnalyseMove move = new LeelaAnalyseMove();
            move.mCoordinate = matcher1.group(1);
            move.mPlayouts = NumberUtil.parseInt(matcher1.group(2));
            move.mValue = NumberUtil.parseFloat(matcher1.group(3)) / 100f;
            move.mPolicy = NumberUtil.parseFloat(matcher1.group(4)) / 100f;
            String content = matcher1.group(5);
            if (!TextUtils.isEmpty(content)) {
                move.mVariations = content.trim().split(" ");
            }
            return move;
        }
        // Lines that fit neither layout, such as eval or end-of-round lines, give null.
        return null;
    }

    /**
     * Example: lcb 0.51, 120 playouts, value 0.52 and policy 0.08 give 510000 + 1200000 + 52 +
     * 0.08 = 1710052.08.
     */
    @Override
    public float getScore() {
        // 把LCB也扩大100倍
        return mLcb * 1000000f + mPlayouts * 10000f + mValue * 100f + mPolicy;
    }

}
