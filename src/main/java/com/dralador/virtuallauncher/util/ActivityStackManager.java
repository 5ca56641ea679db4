/*
 * Keeps a process-wide stack of activities in a lazily created singleton, so one activity or all
 * of them can be finished from anywhere. Pushes add to the top, and finishAllActivities finishes
 * from the top down.
 */
package com.dralador.virtuallauncher.util;

import android.app.Activity;

import java.util.Stack;

public class ActivityStackManager {

    public Stack<Activity> activityStack;

    private static ActivityStackManager instance;

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance(){
        if (instance == null){
            instance = new ActivityStackManager();
        }
        return instance;
    }

    public void pushOneActivity(Activity activity){
        if (null == activityStack){
            activityStack = new Stack<>();
        }
        activityStack.add(activity);
    }

    /**
     * Throws if nothing was pushed yet (the stack is still null) or if the stack is empty.
     */
    public Activity getTopActivity(){
        return activityStack.lastElement();
    }

    public void popOneActivity(Activity activity){
        if (null != activityStack && activityStack.size() > 0 && null != activity){
            activity.finish();
            activityStack.remove(activity);
        }
    }

    public void finishAllActivities(){
        if (null != activityStack){
            while (activityStack.size() > 0){
                Activity activity = getTopActivity();
                // popOneActivity ignores a null activity, so a null on top would never be removed;
                // breaking here keeps the loop from spinning forever.
                if (null == activity){
                    break;
                }
                popOneActivity(activity);
            }
        }
    }
}
