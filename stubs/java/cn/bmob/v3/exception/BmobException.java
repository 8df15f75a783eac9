package cn.bmob.v3.exception;

/**
 * Stands in for the Bmob SDK's query error: a failed request or an unreadable table.
 */
public class BmobException extends Exception {

    public BmobException(Throwable cause) {
        super(cause);
    }
}
