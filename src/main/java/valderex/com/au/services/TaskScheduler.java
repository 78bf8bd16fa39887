package valderex.com.au.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;

import java.io.Closeable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.valderex.services.users.VUser;

import valderex.com.au.api.IUserLoginListener;
import valderex.com.au.api.UserManager;
import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.MyGCMNetworkManagerService;
import valderex.com.au.services.tasks.TaskStateListener;
import valderex.com.au.utils.GlobalConfig;

/**
 * Local task scheduler
 * Cancels tasks for a device when the device is forgotten
 * Holds tasks that need a login until one is available
 * Defers tasks that need a network to the GCM network manager
 * Listeners can follow the state of the running task
 */
public class TaskScheduler implements Closeable, Runnable, IUserLoginListener {
    public static final String TAG = TaskScheduler.class.getSimpleName();

    public final DeviceState state = new DeviceState();
    public volatile boolean isAlive;
    public final Context context;
    public final Object lock = new Object();

    //a scheduled executor to handle rescheduling tasks
    public final ScheduledExecutorService rescheduler;

    //queue of tasks ready to run
    public final LinkedBlockingQueue<Task> queue;

    //queue to hold tasks waiting for the network
    public final Queue<Task> pending_network;

    //queue to hold tasks waiting for a login
    public final Queue<Task> awaiting_login;

    //tasks can request to be rescheduled if any changes to preferences occur
    public final Map<String, Set<Task>> reschedule_on_change;

    //keeps track of tasks by id
    public final Map<String, Task> id_cache;

    //keep track of tasks that are rescheduled so that their futures can be cancelled
    public final Map<Task, ScheduledFuture<?>> rescheduledTasks;

    //keep track of the current running task
    public final AtomicReference<Task> running_task;

    //user manager, used to check for a login
    public final UserManager users;

    //the GCM network manager for tasks waiting on the network
    public final GcmNetworkManager gcmNetworkManager;

    public TaskScheduler(Context context, UserManager users) {
        this.queue = new LinkedBlockingQueue<>();
        this.rescheduler = Executors.newSingleThreadScheduledExecutor();
        this.rescheduledTasks = new ConcurrentHashMap<>();
        this.pending_network = new LinkedBlockingQueue<>();
        this.awaiting_login = new LinkedBlockingQueue<>();
        this.reschedule_on_change = new ConcurrentHashMap<>();
        this.id_cache = new ConcurrentHashMap<>();
        this.running_task = new AtomicReference<>(null);
        this.context = context;
        this.isAlive = true;
        this.users = users;
        this.users.add(this);

        //create the network task manager
        this.gcmNetworkManager = GcmNetworkManager.getInstance(context);

    }

    /**
     * Schedule a task
     * @param id the id of the task to schedule
     */
    public boolean schedule(String id) {
        String.format("schedule %s", id);
        return schedule(this.id_cache.get(id));
    }

    /**
     * Schedule a task
     * Resets the task's next run before scheduling it
     * @param id the id of the task to schedule
     */
    public boolean scheduleNow(String id) {
        String.format("scheduleNow %s", id);
        Task task = this.id_cache.get(id);
        if (task != null) {
            task.resetNextRun();
        }
        return schedule(task);
    }

    /**
     * Schedule a task to run ASAP
     * @param task the task to schedule
     */
    public boolean schedule(Task task) {
        return schedule(task, false);
    }

    /**
     * Schedule a task to run ASAP
     * @param task the task to schedule
     * @param force reset the next run of the task
     */
    public final boolean schedule(Task task, boolean force) {
        String.format("schedule %s %s", task, force);
        if(task == null) {
            //return false because the task is null
            return false;
        }
        synchronized (this.lock) {
            if(!this.isAlive) {
                //return false because the scheduler is closed
                return false;
            }
            if(force) {
                task.resetNextRun();
            }
            if (this.id_cache.containsKey(task.id)) {
                Task exist = this.id_cache.get(task.id);
                if (force) {
                    exist.resetNextRun();
                }
                // A task in pending_network or waiting on a reschedule counts as not scheduled
                // here; it is taken out of either before it is queued now.
                if (!this.isScheduled(exist)) {
                    //drop any network wait and its job
                    if (this.pending_network.remove(exist)) {
                        this.gcmNetworkManager.cancelTask(exist.id, MyGCMNetworkManagerService.class);
                    }
                    //cancel any pending reschedule and queue it now
                    ScheduledFuture<?> future = this.rescheduledTasks.remove(exist);
                    if(future != null) {
                        future.cancel(true);
                    }
                    // The existing instance is queued, not the passed one, so a new object with
                    // the same id never replaces the cached one.
                    return this.queue.offer(exist);
                } else {
                    //return true because it is already queued
                    return true;
                }
            } else {

                this.id_cache.put(task.id, task);
                task.scheduler = this;

                //add any tasks that can reschedule on preferences
                String[] preferences = task.rescheduleOnPreferenceChanges();
                // A task is registered for preference changes only the first time its id is seen;
                // later calls with the same id skip this.
                for (String pref : preferences) {
                    Set<Task> pref_tasks = reschedule_on_change.get(pref);
                    if (pref_tasks == null) {
                        pref_tasks = new LinkedHashSet<>();
                        reschedule_on_change.put(pref, pref_tasks);
                    }
                    pref_tasks.add(task);
                }
                // The queue is unbounded, so offer only returns false if the scheduler refuses the
                // task earlier.
                return this.queue.offer(task);
            }
        }
    }

    /**
     * Cancel all tasks for a device, including a running one
     * @param device cancel all tasks for this device
     */
    public boolean cancel(final TPDevice device) {
        cancel(new CancelTest() {
            @Override
            public boolean cancel(Task task) {
                return task != null &&
                        task.getDevice() != null &&
                        (task.getDevice() == device || task.getDevice().getMac().equals(device.getMac())) ;
            }
        });
        return true;
    }

    /**
     * Cancel a task using specified test
     * @param test this tests if the task should be cancelled
     */
    public final boolean cancel(CancelTest test) {
        // Every container is cleared under the lock so no schedule call can put a matching task
        // back partway through.
        synchronized (this.lock) {
            Iterator<Task> by_id = this.id_cache.values().iterator();
            while (by_id.hasNext()) {
                Task task = by_id.next();
                if(test.cancel(task)) {
                    by_id.remove();
                }
            }

            Iterator<Task> queued = this.queue.iterator();
            while (queued.hasNext()) {
                if(test.cancel(queued.next())) {
                    queued.remove();
                }
            }

            Iterator<Task> atNetwork = this.pending_network.iterator();
            while (atNetwork.hasNext()) {
                Task next = atNetwork.next();
                if(test.cancel(next)) {
                    this.gcmNetworkManager.cancelTask(next.id, MyGCMNetworkManagerService.class);
                    atNetwork.remove();
                }
            }

            Iterator<Task> atLogin = this.awaiting_login.iterator();
            while (atLogin.hasNext()) {
                if(test.cancel(atLogin.next())) {
                    atLogin.remove();
                }
            }

            Iterator<Task> rescheduled = this.rescheduledTasks.keySet().iterator();
            // Matches are collected first and removed afterwards, so each removed future can be
            // cancelled.
            Set<Task> cancel = new HashSet<>();
            while (rescheduled.hasNext()) {
                Task next = rescheduled.next();
                if(test.cancel(next)) {
                    cancel.add(next);
                }
            }

            for (Task task: cancel) {
                ScheduledFuture<?> future = this.rescheduledTasks.remove(task);
                if(future != null) {
                    // Cancelling with interruption also interrupts a reschedule runnable that has
                    // already started.
                    future.cancel(true);
                }
            }
            cancel.clear();

            for (Set<Task> tasks: this.reschedule_on_change.values()) {
                Iterator<Task> pref_tasks = tasks.iterator();
                while (pref_tasks.hasNext()) {
                    Task task = pref_tasks.next();
                    if(test.cancel(task)) {
                        pref_tasks.remove();
                    }
                }
            }

            Task running = this.running_task.get();
            if(running != null) {
                // A running task is only told to cancel; it stays in running_task until
                // runAndReschedule returns.
                if(test.cancel(running)) {
                    running.cancel();
                }
            }

            return true;
        }
    }

    /**
     * Close the task scheduler
     */
    @Override
    public void close() {
        // The listener is removed before isAlive is cleared, so no login arrives after close to
        // move tasks onto the queue.
        users.listeners.remove(this);
        // Once this is false, schedule refuses new tasks and the run loop stops at its next check.
        isAlive = false;
        //clear any enqueued tasks on the network
        this.gcmNetworkManager.cancelAllTasks(MyGCMNetworkManagerService.class);
        // awaiting_login is not cleared here, and futures in rescheduledTasks are dropped from the
        // map without being cancelled.
        this.queue.clear();
        this.pending_network.clear();
        this.id_cache.clear();
        this.reschedule_on_change.clear();
        this.rescheduledTasks.clear();
    }

    /**
     * Checks if the specified task is scheduled
     * @param task the task to check for
     * @return true if the task is queued or waiting for a login
     */
    public final boolean isScheduled(Task task) {
        String.format("iScheduled id=%s, queued=%s, awaiting_login=%s, awaiting_network=%s",
                task.id,
                this.queue.contains(task),
                this.awaiting_login.contains(task),
                this.pending_network.contains(task));
        synchronized (this.lock) {
            // A task waiting on the network or on a reschedule timer is not counted as scheduled.
            return this.queue.contains(task) || this.awaiting_login.contains(task);
        }
    }

    /**
     * Called when a task is ready to proceed
     * @param taskId the id of the task that is ready
     */
    public void onGcmTaskReady(String taskId) {
        synchronized (this.lock) {
            Iterator<Task> pending_network = this.pending_network.iterator();
            while (pending_network.hasNext()) {
                final Task original = pending_network.next();
                if (original.id.equals(taskId)) {
                    //queue the task to run, then remove it from the pending_network queue
                    //the wrapper delegates to the original task under a new id
                    Task wapper = new Task("wrapper" + original.id, original.task, original.requiresLogin, null) {
                        @Override
                        public void cancel() {
                            original.cancel();
                        }

                        @Override
                        public long getDelayMsOnError(Context context) {
                            return original.getDelayMsOnError(context);
                        }

                        @Override
                        public long getDelayMsOnSuccess(Context context) {
                            return original.getDelayMsOnSuccess(context);
                        }

                        @Override
                        public TPDevice getDevice() {
                            return original.getDevice();
                        }

                        @Override
                        public long getMinDelayBetweenRun() {
                            return original.getMinDelayBetweenRun();
                        }

                        @Override
                        public void resetNextRun() {
                            original.resetNextRun();
                        }

                        @Override
                        public void runAndReschedule(Context context, DeviceState state) {
                            original.runAndReschedule(context, state);
                        }
                    };
                    this.queue.offer(wapper);
                    // The iterator's remove drops the original from pending_network; every pending
                    // entry whose id matches is wrapped and queued, so duplicates each produce a
                    // wrapper.
                    pending_network.remove();
                }
            }
        }
    }

    /**
     * Handle a user login by queuing the tasks that were waiting for one
     */
    @Override
    public void onLogin(String email, String password, VUser user, String pass, Map<String, Object> info) {
        // Login waiters are moved without taking the lock; each is removed before it is queued, so
        // no task is in both queues.
        Iterator<Task> awaiting_login = this.awaiting_login.iterator();
        while (awaiting_login.hasNext()) {
            Task task = awaiting_login.next();
            awaiting_login.remove();
            // add on an unbounded LinkedBlockingQueue does not fail for capacity.
            this.queue.add(task);
        }
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onLoginError(int statusCode, String message) {

    }

    /**
     * A user refresh is done
     */
    @Override
    public void onRefresh(VUser user, String password, Map<String, Object> info) {

    }

    /**
     * Add a task state listener, it is told the current state if a task is running
     * @param listener the listener to register
     */
    public void add(TaskStateListener listener) {
        // A listener already registered is skipped, so it gets no duplicate current state.
        if(!this.state.listeners.contains(listener)) {
            if(this.state.type != DeviceState.TaskType.idle) {
                //pass a copy of the current state
                listener.onUpdate(this.state.copy());
            }
            this.state.listeners.add(listener);
        }
    }

    /**
     * Reschedule a task
     * @param task the task to reschedule
     * @param insetMs reschedule in this many ms
     */
    public void reschedule(final Task task, long insetMs) {

        //puts the task back on the queue when it is due
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (TaskScheduler.this.lock) {
                    // The entry is removed before the task is re-queued, under the same lock that
                    // schedule and cancel use.
                    TaskScheduler.this.rescheduledTasks.remove(task);
                    TaskScheduler.this.queue.offer(task);
                }
            }
        };

        ScheduledFuture<?> future = this.rescheduler.schedule(runnable, insetMs, TimeUnit.MILLISECONDS);
        // The future is stored after scheduling; with a very small inset the runnable may run
        // first, and this entry then remains.
        this.rescheduledTasks.put(task, future);
    }

    /**
     * Reschedule a network task
     * @param task the task to reschedule
     * @param insetMs reschedule in this many ms
     */
    public void rescheduleNetworkTask(Task task, long insetMs) {

        //ms in seconds
        long inset = TimeUnit.MILLISECONDS.toSeconds(insetMs);
        //is the user blocking the use of mobile data
        boolean noMobileData = !GlobalConfig.SettingsKey.ALLOW_MOBILE_DATA_BOOL.getBool(this.context);
        //1 requires an unmetered network, 0 any connected network
        int network = task.requiresConnectivity != ConnectivityType.basic && noMobileData ? 1 : 0;
        // The task stays in pending_network until onGcmTaskReady finds it by id, until schedule
        // queues it, or until cancel or close clears it.
        if (!this.pending_network.contains(task)) {
            this.pending_network.offer(task);
        }

        OneoffTask oneOffTask = new OneoffTask.Builder()
                //the service GCM calls when the task is ready
                .setService(MyGCMNetworkManagerService.class)
                //specify in seconds, from now (execution can happen any point between earliest and latest, inclusive)
                .setExecutionWindow(inset, inset + (long)5)
                //the tag is the task id, used when the task is ready and when cancelling it
                .setTag(task.id)
                //replace any scheduled task with the same tag
                .setUpdateCurrent(true)
                //the network the task requires before running
                .setRequiredNetwork(network)
                //whether your task requires the device to be charging before running
                .setRequiresCharging(false)
                .build();

        this.gcmNetworkManager.schedule(oneOffTask);
    }


    /**
     * Run queued tasks until the scheduler is closed or interrupted
     */
    @Override
    public void run() {
        while(true) {
            try {
                if(!this.isAlive) {
                    break;
                }
                //take the next task, blocks if none
                Task task = this.queue.take();
                // A task for a forgotten device is not run; every task with the same id is
                // cancelled from every container instead.
                if(task.getDevice() != null && task.getDevice().isForget()) {
                    //the device is forgotten, drop the tasks with this id
                    final String id = task.id;
                    cancel(new CancelTest() {
                        @Override
                        public boolean cancel(Task task) {
                            return task != null && task.id.equals(id);
                        }
                    });
                    continue;
                }

                String.format("Checking task requirements id=%s", task.id);

                //check if a login is required
                if(task.requiresLogin && this.users.mUser == null) {
                    //hold until a login
                    synchronized (this.lock) {
                        String.format("Queuing until we have a login id=%s", task.id);
                        this.awaiting_login.offer(task);
                    }
                    continue;
                }

                //check if we have a connection
                if(task.requiresConnectivity != null) {
                    ConnectivityManager connService = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activenetwork = connService.getActiveNetworkInfo();
                    boolean wifi = false;
                    try {
                        // A null active network means no connection, so both flags stay false.
                        wifi = activenetwork != null && activenetwork.getState() != null &&
                            activenetwork.getState() == NetworkInfo.State.CONNECTED &&
                            activenetwork.getType() == ConnectivityManager.TYPE_WIFI;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    boolean mobilenetwork = false;
                    try {
                        mobilenetwork = activenetwork != null && activenetwork.getState() != null &&
                            activenetwork.getState() == NetworkInfo.State.CONNECTED &&
                            activenetwork.getType() == ConnectivityManager.TYPE_MOBILE;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This switch goes by the ordinal of ConnectivityType, so reordering that enum
                    // changes which case each value takes; any ordinal above 1 always defers to
                    // the network manager.
                    switch (task.requiresConnectivity.ordinal()) {
                        case 0: {
                            //any connection will do
                            if (wifi || mobilenetwork) {
                                //can run
                            } else {
                                String.format("scheduleNetworkTask Queuing until we have network id=%s", task.id);
                                // An inset of 0 hands the task to GCM at once, and it comes back
                                // to the queue only through onGcmTaskReady.
                                this.rescheduleNetworkTask(task, 0);
                                continue;
                            }
                            break;
                        }

                        case 1: {
                            //wifi, or mobile data if the user allows it
                            boolean noMobileData = !GlobalConfig.SettingsKey.ALLOW_MOBILE_DATA_BOOL.getBool(this.context);
                            if (wifi) {
                                //can run
                            } else if (!noMobileData && mobilenetwork) {
                                //can run
                            } else {
                                String.format("scheduleNetworkTask Queuing until we have network id=%s", task.id);
                                this.rescheduleNetworkTask(task, 0);
                                continue;
                            }
                            break;
                        }

                        default: {
                            String.format("scheduleNetworkTask Queuing until we have network id=%s", task.id);
                            this.rescheduleNetworkTask(task, 0);
                            continue;
                        }
                    }
                }

                //now run the task
                String.format("Running id=%s", task.id);
                // running_task is set just before the run so cancel can reach the running task.
                this.running_task.set(task);
                try {
                    task.runAndReschedule(this.context, this.state);
                } finally {
                    // State and running_task are cleared even if the task throws, so listeners
                    // never see a finished task as running.
                    this.state.reset();
                    this.running_task.set(null);
                    String.format("Finished id=%s", task.id);
                }

            } catch (InterruptedException ex) {
                // Interruption while blocked on take ends the loop; this is the only way out other
                // than isAlive becoming false, and take itself does not wake up on close.
                break;
            } catch (RuntimeException ex) {
                // a failing task does not end the scheduler thread
                ex.printStackTrace();
            }
        }
    }

    public interface CancelTest {
        boolean cancel(Task task);
    }
}
