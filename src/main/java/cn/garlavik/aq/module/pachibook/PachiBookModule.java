/*
 * Makes the Pachi book a Task step: start hands the activity and controller to the shared
 * BookDownloader, and isFinished reports done once PachiBook says the book is ready.
 */
package cn.garlavik.aq.module.pachibook;

import cn.garlavik.aq.core.engine.pachi.PachiBook;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.Controller;
import cn.garlavik.lib.base.task.Task;

public class PachiBookModule implements Task {

    private BaseActivity mActivity;

    public PachiBookModule(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public void start(Controller controller) {
        BookDownloader.getInstance().requestBook(mActivity, controller);
    }

    @Override
    public boolean isFinished() {
        return PachiBook.isBookReady();
    }

}
