/*
 * Receives the result of a weight list fetch: the list on success, or an error.
 */
package cn.garlavik.aq.module.leela;

import java.util.List;

public interface LeelaWeightCallback {
    void onSuccess(List<LeelaWeight> weights);

    void onError();
}
