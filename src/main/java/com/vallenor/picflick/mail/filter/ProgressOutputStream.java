package com.vallenor.picflick.mail.filter;

import com.vallenor.picflick.mail.Transport;
import com.vallenor.picflick.task.EKTaskBase;
import com.vallenor.picflick.task.TaskObserver;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a way to asynchronously monitor the progress of writing one file to an output stream.
 * This is expected to be used in a case where data is only being written once to this output.
 */
public class ProgressOutputStream extends EOLConvertingOutputStream {
    // How many bytes were written in the current section
    private long currentSize;
    // What we know is the end of one 'section'
    private long sectionSize;
    private long progress = 0;

    private EKTaskBase task;
    private long taskId;
    private TaskObserver taskObserver;
    private Transport transport;

    public ProgressOutputStream(OutputStream out, long size, 
            TaskObserver taskObserver, EKTaskBase task, Transport transport) {
        super(out);
        this.task = task;
        this.taskId = this.task.taskId;
        // One section is one percent of size; for example, size 5000 gives 50-byte sections. Under
        // 100 bytes a section is one byte.
        sectionSize = Math.max(1, size / 100); //size / percent
        this.taskObserver = taskObserver;
        this.transport = transport;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        super.write(buffer, offset, length);

        // a cancelled task is marked failed, so drop the connection, once
        if (task.status == EKTaskBase.TASK_STATUS_FAILED && transport != null) {
            transport.close();
            transport = null;
        }

        // Counts length as passed by the caller.
        currentSize += length;

        // Progress stops advancing here once it reaches 99; each whole section consumed adds one
        // percent and the remainder carries over.
        if (progress < 99  && (currentSize == sectionSize || currentSize > sectionSize)) {
            do {
                progress++;
                currentSize -= sectionSize;
            } while (currentSize > sectionSize);
            progress += (currentSize / sectionSize);
            progress = Math.min(progress, 99);

            // notify the listener
            task.progress = progress;
            // Observers hear only when at least one section has completed in this write.
            taskObserver.onTaskProgress(taskId, progress);
        }
    }
}
