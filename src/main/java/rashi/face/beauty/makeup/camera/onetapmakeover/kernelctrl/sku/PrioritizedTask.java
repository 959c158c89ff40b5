/*
 * Gives tasks an ordering by priority and then by age, for use wherever the tasks are sorted or
 * queued.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;

public abstract class PrioritizedTask implements Comparable<PrioritizedTask> {
    private final NetworkTaskManager.TaskPriority priority;
    private final long creationTime;

    PrioritizedTask(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        this.creationTime = System.nanoTime();
    }

    @Override
    public int compareTo(PrioritizedTask other) {
        if (priority == other.priority) {
            if (creationTime == other.creationTime) {
                return 0;
            }
            // Equal priority: the earlier nanoTime sorts first.
            return (creationTime > other.creationTime) ? 1 : -1;
        }
        // The reversed operands put the later TaskPriority constant first.
        return other.priority.compareTo(priority);
    }
}
