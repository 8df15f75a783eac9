package cn.garlavik.lib.base.mvp;

/**
 * 标记接口：Presenter共享的页面状态
 */
public interface BaseContext {
}
