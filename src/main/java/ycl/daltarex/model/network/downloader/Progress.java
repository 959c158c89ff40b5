/*
 * Immutable pair of completed and total counts; toString renders them as completed/total, so the
 * initial progress prints as 0/1.
 */
package ycl.daltarex.model.network.downloader;

public class Progress {
    private final long completed;
    private final long total;

    public Progress(final long completed, final long total) {
        this.completed = completed;
        this.total = total;
    }

    @Override
    public String toString() {
        return completed + "/" + total;
    }
}
