/*
 * Keeps the policy and value networks as process-wide pools and memoises their results per board
 * position in two LRU caches, so repeated positions skip inference. initPools must run first: it
 * loads each network from its weight file under that pool's write lock. getPolicy and getValue
 * check the cache by board hash (and, for values, the player). On a miss they take the least busy
 * pooled network under the read lock, run it, release it and store the result. Atomic counters
 * record hits and loads per move; resetStats and logStats bracket each search.
 */
package cn.garlavik.aq.core.engine.aq;

import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.lib.base.BaseApplication;

import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 神经网络缓存封装，按键缓存计算结果，避免重复推理。
 * 缓存采用LRU策略。
 */
public class AQNetworkCache {

    /**
     * Eagerly created singleton, handed out by getInstance.
     */
    private static AQNetworkCache instance = new AQNetworkCache();

    /**
     * Static, so the loaded pools outlive any cache instance and are filled at most once.
     */
    private static List<PolicyNetwork> policyNets = new ArrayList<>();

    private static List<ValueNetwork> valueNets = new ArrayList<>();

    /**
     * Keyed by board hash alone; the value cache also keys by player, because the same position
     * gives a different value for each side.
     */
    private LruCache<Long, float[]> policyCache;
    private LruCache<Pair<Long, Integer>, Float> valueCache;

    private AtomicInteger policyCacheHits = new AtomicInteger(0);
    private AtomicInteger valueCacheHits = new AtomicInteger(0);
    private AtomicInteger policyLoads = new AtomicInteger(0);
    private AtomicInteger valueLoads = new AtomicInteger(0);

    private ReentrantReadWriteLock policyLock = new ReentrantReadWriteLock(); // 读写锁
    private ReentrantReadWriteLock valueLock = new ReentrantReadWriteLock(); // 读写锁

    private AQNetworkCache() {
        // LruCache counts each entry as size 1 by default, so each cache holds up to 512 positions
        // before evicting the least recently used.
        policyCache = new LruCache<>(512);
        valueCache = new LruCache<>(512);
    }

    public static AQNetworkCache getInstance() {
        return instance;
    }

    private void putValue(FeatureBoard board, int player, float value) {
        Pair<Long, Integer> key = new Pair<>(board.getHash(), player);
        valueCache.put(key, value);
    }

    private void putPolicy(FeatureBoard board, float[] value) {
        policyCache.put(board.getHash(), value);
    }

    private void loadPolicyNets() {
        Lock lock = policyLock.writeLock();
        lock.lock();
        FileInputStream fis = null;
        try {
            // Loads only when the pool is empty and the weight file checks valid, so calling
            // initPools again reuses the loaded networks.
            if (policyNets.isEmpty() && AQFileHelper.isPolicyValid()) {
                fis = new FileInputStream(AQFileHelper.getPolicyFileName());
                PolicyNetwork pn = new PolicyNetwork(fis);
                fis.close();
                policyNets.add(pn);
                // Tops the pool up to two entries with instances built from the first network's
                // inference object, so the weight stream is read once.
                while (policyNets.size() < 2) {
                    policyNets.add(new PolicyNetwork(pn.getInference()));
                }
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory is only logged; the weight file is kept, unlike the branch below.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure deletes the weight file and reports the message to the analytics
            // service.
            AQFileHelper.deletePolicyFile();
            MobclickAgent.reportError(BaseApplication.instance, "Init AQ policy weight exception:" + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Unlocking in finally keeps a failed load from blocking readers forever.
            lock.unlock();
        }
    }

    private void loadValueNets() {
        Lock lock = valueLock.writeLock();
        lock.lock();
        FileInputStream fis = null;
        try {
            if (valueNets.isEmpty() && AQFileHelper.isValueValid()) {
                fis = new FileInputStream(AQFileHelper.getValueFileName());
                ValueNetwork vn = new ValueNetwork(fis);
                valueNets.add(vn);
                while (valueNets.size() < 2) {
                    valueNets.add(new ValueNetwork(vn.getInference()));
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            AQFileHelper.deleteValueFile();
            MobclickAgent.reportError(BaseApplication.instance, "Init AQ value weight exception:" + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            lock.unlock();
        }
    }

    private PolicyNetwork acquirePolicyNet() {
        Lock lock = policyLock.readLock();
        lock.lock();
        PolicyNetwork res = null;
        try {
            // Returns null while nothing is loaded; callers then skip inference.
            if (policyNets.isEmpty()) {
                return null;
            }
            res = policyNets.get(0);
            // Picks the entry with the fewest inferences in progress, and ties keep the earlier
            // one. With in-flight counts {1, 0}, the second network is chosen.
            for (int i = 0; i < policyNets.size(); ++i) {
                PolicyNetwork pn = policyNets.get(i);
                if (res.getInFlight() > pn.getInFlight()) {
                    res = pn;
                }
            }
        } finally {
            lock.unlock();
        }
        // The in-flight count rises after the read lock is dropped; the caller must call release()
        // when inference ends.
        res.acquire();
        return res;
    }

    private ValueNetwork acquireValueNet() {
        Lock lock = valueLock.readLock();
        lock.lock();
        ValueNetwork res = null;
        try {
            if (valueNets.isEmpty()) {
                return null;
            }
            res = valueNets.get(0);
            for (int i = 0; i < valueNets.size(); ++i) {
                ValueNetwork vn = valueNets.get(i);
                if (res.getInFlight() > vn.getInFlight()) {
                    res = vn;
                }
            }
        } finally {
            lock.unlock();
        }
        res.acquire();
        return res;
    }

    public float getValue(FeatureBoard board, int player) {
        // Player 1 is black and 0 is white, as genMove passes them.
        Pair<Long, Integer> key = new Pair<>(board.getHash(), player);
        Float v = valueCache.get(key);
        // If no value network is loaded, v stays null and unboxing it for the float return throws
        // NullPointerException; the engines' connect() fails first when initPools loaded none.
        if (v == null) {
            ValueNetwork vn = acquireValueNet();
            if (vn != null) {
                // Row 0 is the single board's output, and element 0 is its value.
                v = vn.infer(board, player)[0];
                vn.release();
                putValue(board, player, v);
                valueLoads.incrementAndGet();
            }
        } else {
            valueCacheHits.incrementAndGet();
        }
        return v;
    }

    public float[] getPolicy(FeatureBoard board) {
        float[] v = policyCache.get(board.getHash());
        if (v == null) {
            PolicyNetwork pn = acquirePolicyNet();
            if (pn != null) {
                // Only one board is fed, so row 0 holds its 361 move probabilities.
                v = pn.infer(board)[0];
                pn.release();
                putPolicy(board, v);
                policyLoads.incrementAndGet();
            }
        } else {
            policyCacheHits.incrementAndGet();
        }
        return v;
    }

    /**
     * @return whether both networks are loaded, so the engine can evaluate moves
     */
    public synchronized boolean initPools() {
        // Timing of each load is logged separately.
        long startTime = System.currentTimeMillis();
        loadPolicyNets();
        Log.e("AQNetworkCache", "initPolicyPool耗时:" + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        loadValueNets();
        Log.e("AQNetworkCache", "initValuePool耗时:" + (System.currentTimeMillis() - startTime));
        return !policyNets.isEmpty() && !valueNets.isEmpty();
    }

    public synchronized void clearCache() {
        policyCache.evictAll();
        valueCache.evictAll();
    }

    public int policyNetCount() {
        // Returns the fixed pool size, not how many networks actually loaded.
        return 2;
    }

    public int valueNetCount() {
        return 2;
    }

    /**
     * Zeroes the cache counters and each network's own timing and call counters, so logStats
     * afterwards covers only the next search.
     */
    public void resetStats() {
        policyLoads.set(0);
        policyCacheHits.set(0);
        valueLoads.set(0);
        valueCacheHits.set(0);
        for (PolicyNetwork pn : policyNets) {
            pn.resetTime();
            pn.resetCount();
        }
        for (ValueNetwork vn : valueNets) {
            vn.resetTime();
            vn.resetCount();
        }
    }

    public void logStats() {
        Log.e("AQNetworkCache", "策略网络加载次数:" + policyLoads + " 策略缓存命中次数:" + policyCacheHits);
        Log.e("AQNetworkCache", "价值网络加载次数:" + valueLoads + " 价值缓存命中次数:" + valueCacheHits);
        for (int i = 0; i < policyNets.size(); ++i) {
            PolicyNetwork pn = policyNets.get(i);
            Log.e("AQNetworkCache", pn + " " + i + " 访问次数:" + pn.getCallCount());
        }
        for (int i = 0; i < valueNets.size(); ++i) {
            ValueNetwork vn = valueNets.get(i);
            Log.e("AQNetworkCache", vn + " " + i + " 访问次数:" + vn.getCallCount());
        }
    }

}
