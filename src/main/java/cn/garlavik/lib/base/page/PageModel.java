package cn.garlavik.lib.base.page;

/**
 * 标记接口：分页共享的数据
 */
public interface PageModel {
}
