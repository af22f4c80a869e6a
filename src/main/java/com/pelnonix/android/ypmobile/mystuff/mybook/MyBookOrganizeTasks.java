/*
 * Runs My Book collection work as numbered tasks dispatched by runTask. The public methods queue
 * codes 0, 2 and 4 through execBG. Those bodies post codes 3, 5 and 6 through execUI, which reach
 * the fragment through OnShowProgressListener and ActivityInterface. Fetched collections are
 * returned by storing them in the my-book session rather than through a callback.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookOrganizeGetTask;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.TasksUtils;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookOrganizeTasks extends TasksUtils
{
    private final Context mContext;
    /**
     * The two callbacks back to the UI: the spinner, and launching or finishing.
     */
    private OnShowProgressListener mShowProgressListener;
    private ActivityInterface activityInterface;

    public MyBookOrganizeTasks(Context context, OnShowProgressListener listener, ActivityInterface activityInterface)
    {
        mContext = context;
        mShowProgressListener = listener;
        this.activityInterface = activityInterface;
    }

    public interface OnShowProgressListener {
        void showProgressBar(boolean show);
    }

    public interface ActivityInterface {
        void startMyBookActivity(Intent intent, int requestCode);
        void toastAndFinish(CharSequence msg, Intent data, int resultCode);
    }


    @Override
    public void runTask(int code, Object... args)
    {
        // Maps each code to its body; an unknown code does nothing.
        switch (code) {
            case 0:
                runTaskCategoriesRequest(args);
                break;
            case 1:
                runTaskCategoriesUpdate(args);
                break;
            case 2:
                runTaskSendCategories(args);
                break;
            case 3:
                runTaskShowSpinner(args);
                break;
            case 4:
                runTaskSignInBeforeLaunch(args);
                break;
            case 5:
                runTaskLaunchActivity(args);
                break;
            case 6:
                runTaskFinish(args);
                break;
        }
    }

    public void requestCategories()
    {
        // No return value; the result arrives as the session's "organize" change.
        execBG(0);
    }

    public void sendCategories(Object... args)
    {
        execBG(2, args);
    }

    public void signInBeforeLaunch(Object... args)
    {
        execBG(4, args);
    }

    private void runTaskShowSpinner(Object... args)
    {
        // args[0] must be a Boolean; it is unboxed here.
        final boolean show = (boolean) args[0];
        mShowProgressListener.showProgressBar(show);
    }

    /**
     * Shows the spinner, fetches and parses the collections, and drops any with the code
     * "coupons". If the request or the JSON lookup throws, categories is still null, which the
     * fragment shows as its error text.
     */
    private void runTaskCategoriesRequest(Object... args)
    {
        FavoriteCategory[] categories = null;
        try
        {
            execUI(3, true);

            MyBookOrganizeGetTask task = new MyBookOrganizeGetTask(mContext);
            JSONObject result = task.execute();

            JSONArray array = result.getJSONArray("collections");
            categories = FavoriteCategory.parseArray(array);

            List<FavoriteCategory> list = new ArrayList<FavoriteCategory>();
            for (FavoriteCategory category : categories) {
                if ("coupons".equals(category.code))
                    continue;
                list.add(category);
            }
            categories = new FavoriteCategory[list.size()];
            list.toArray(categories);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Storing the list raises the "organize" session change that the fragment listens for;
            // the spinner is hidden in every case.
            Data.myBookSession().setOrganize(categories);
            execUI(3, false);
        }
    }

    private void runTaskCategoriesUpdate(Object... args)
    {

    }

    private void runTaskSendCategories(Object... args)
    {
        try
        {
            execUI(3, true);

            // args are the categories array, the business and its position, as sent by
            // onClickDone.
            FavoriteCategory[] categories = (FavoriteCategory[]) args[0];
            // A null categories array gives an empty codes array.
            String[] collections = new String[categories != null ? categories.length : 0];
            for (int i = 0; i < collections.length; i++) {
                collections[i] = categories[i].code;
            }
            Business business = (Business) args[1];
            int position = (int)args[2];

            // A non-empty selection adds the business to those collections; an empty or null one
            // deletes the business from My Book.
            if (categories != null && categories.length > 0) {
                MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(mContext);
                task.setBusiness(business);
                task.setCollections(collections);
                task.execute();

                // Posts the finish step with result code -1, the value of Activity.RESULT_OK. It
                // is posted before the session, the business and the broadcasts are updated.
                execUI(6, -1, categories, business, position);
                Data.mipSession().setMyBookBusinessAdded(business.impression.ypId);
                business.collections = categories;
                YPBroadcast.myBookBusinessAdded(mContext, business, position);
            }
            else {
                MyBookBusinessesDeleteTask task = new MyBookBusinessesDeleteTask(mContext);
                task.setYpid(business.impression.ypId);
                task.execute();

                execUI(6, -1, categories, business, position);
                Data.mipSession().setMyBookBusinessDeleted(business.impression.ypId);
                business.collections = categories;
                YPBroadcast.myBookBusinessRemoved(mContext, business, position);
                logMyBookRemove(business, "");
            }
            // Sent after either branch; an exception anywhere above skips it, while finally still
            // hides the spinner.
            YPBroadcast.myBookChanged(mContext);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            execUI(3, false);
        }
    }

    private void runTaskSignInBeforeLaunch(Object... args)
    {

        try
        {
            User user = Data.appSession().getUser();
            // Without a signed-in user, the join flow runs and the user is checked again. Only a
            // signed-in user leads to code 5 with the original intent and request code.
            if(user == null || !user.isSignedInToYP())
                user = (new JoinLandingActivityTask(mContext)).execute();
            if(user != null && user.isSignedInToYP())
            {
                execUI(5, args);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void runTaskLaunchActivity(Object... args)
    {
        Intent intent = (Intent) args[0];
        // The request code is optional and defaults to -1, which means a plain startActivity.
        int requestCode = args.length > 1 ? (int)args[1] : -1;
        if(activityInterface != null)
            activityInterface.startMyBookActivity(intent, requestCode);
    }

    private void runTaskFinish(Object... args)
    {
        // args are the result code, categories, business and position, in the order
        // runTaskSendCategories posts them.
        int resultCode = (int)args[0];

        FavoriteCategory[] categories = (FavoriteCategory[])args[1];
        Business business = (Business) args[2];
        int position = (int) args[3];

        boolean hasCategories = categories != null && categories.length > 0;

        // A business newly added with categories gets the added message, and an empty selection
        // gets the removed message. A business already in My Book whose collections changed gets
        // no toast.
        CharSequence msg = null;
        if (!business.inMyBook && hasCategories) {
            msg = UIUtil.formatMybookAdded(categories);
        }
        else if (!hasCategories) {
            msg = UIUtil.formatMybookRemoved(business);
        }

        YPBroadcast.myBookBusinessOrganized(mContext, business, position, categories);

        Intent data = new Intent();
        data.putExtra("business", business);
        data.putExtra("categories", categories);
        // True when the business was not yet in My Book, so the sheet added it.
        data.putExtra("invokedByAdd2MyBook", !business.inMyBook);

        if(activityInterface != null)
            activityInterface.toastAndFinish(msg, data, resultCode);
    }

    /**
     * Logs a removal with the given page name and the event "event57".
     */
    private void logMyBookRemove(Business business, String pageName) {
        Bundle adms = new Bundle();
        final String clickId = "1774";
        adms.putString("prop6", clickId);
        adms.putString("eVar6", clickId);
        adms.putString("prop8", pageName);
        adms.putString("eVar8", pageName);
        adms.putString("prop65", LogUtil.getCategoryCode(business));
        adms.putString("events", "event57");
        Log.admsClick(mContext, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", clickId);
        ypcst.putParcelable("business", business);
        Log.ypcstClick(mContext, ypcst);
    }
}
