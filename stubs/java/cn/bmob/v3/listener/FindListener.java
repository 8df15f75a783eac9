package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * Stands in for the Bmob SDK's query callback: done(rows, null) on success, done(null, error) on
 * failure, on the main thread. The row class is read from the subclass's type argument.
 */
public abstract class FindListener<T> {

    public abstract void done(List<T> list, BmobException e);
}
