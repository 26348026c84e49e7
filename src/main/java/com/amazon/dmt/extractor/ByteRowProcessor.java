/*
 * Consumer thread that takes parsed rows from a bounded queue, turns each into a CSV line with the
 * CsvColumnTransformer, and writes the lines into a series of chunk files through the configured
 * CompressMethod. A chunk is closed once its size on disk nears the requested file size. Producers
 * call put, which blocks while the queue is full, and an empty row ends the stream. registerChunk
 * and finishChunk must be set before start, because run calls them when a chunk is opened and when
 * it is closed with its row count. Chunk numbers interleave across processors as id, id+chunkStep,
 * id+2*chunkStep and so on.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.CompressMethod;
import com.amazon.dmt.logs.LogWrapper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

class ByteRowProcessor extends Thread implements RowProcessor<byte[][]> {
    
    /**
     * Fraction of fileSizeLimit at which a chunk counts as full; a 100,000,000-byte limit gives a
     * lowerBound of 99,000,000.
     */
    private static final double TOLERANCE = 0.99;

    /**
     * Set by stopProcessor and checked by run only between drained batches, so the current batch
     * is finished and rows still queued are not written.
     */
    private boolean stopping = false;
    private final BlockingQueue<byte[][]> queue;
    private final LogWrapper logWrapper;
    private final int id;
    private final int chunkStep;
    private final int unitSize;
    private final int queueCapacity;
    private final long fileSizeLimit;
    private final long lowerBound;
    private final long startEstimatedFileSizeLimit;
    private final String columnsNamesHeader;

    /**
     * Starts at -1 so the first createNewChunk raises it to 0, making the first chunk number equal
     * to id.
     */
    private int internalChunkNumber = -1;

    /**
     * State of the open chunk, shared by createNewChunk, estimateChunk and closeChunk; null while
     * no chunk is open.
     */
    private Path filePathZip = null;
    private BufferedWriter bwFileZip = null;
    private OutputStream osFileZip = null;

    private final String[] folders;
    private final FilesTools filesTools;
    private final CsvColumnTransformer csvTransformer;

    private final CompressMethod compressMethod;

    /**
     * Invoked by run without a null check, so both callbacks must be set before the thread starts.
     */
    private Consumer<Integer> registerChunk;
    private BiConsumer<Integer, Long> finishChunk;

    ByteRowProcessor(LogWrapper logWrapper, int id, int chunkStep, int unitSize,
           int queueCapacity, ExtractingRequest extractingRequest, String columnsNamesHeader,
           CsvColumnTransformer csvTransformer) {
        queue = new LinkedBlockingQueue<>(queueCapacity);
        this.logWrapper = logWrapper;
        this.id = id;
        this.chunkStep = chunkStep;
        this.unitSize = unitSize;
        this.queueCapacity = queueCapacity;
        this.fileSizeLimit = extractingRequest.getFileSize();
        this.lowerBound = (long) (this.fileSizeLimit * ByteRowProcessor.TOLERANCE);
        // First character count at which the size on disk is checked: half the limit above 1024,
        // else the limit itself. For example, 1,000,000 gives 500,000.
        this.startEstimatedFileSizeLimit = this.fileSizeLimit > 1024? this.fileSizeLimit/2: this.fileSizeLimit;
        this.columnsNamesHeader = columnsNamesHeader;
        this.compressMethod = extractingRequest.getCompressMethod();
        this.folders = ExtractorUtils.getFolders(extractingRequest);
        this.filesTools = new FilesTools(logWrapper, extractingRequest.getTargetLocation().getLocation(), this.folders);
        this.csvTransformer = csvTransformer;
    }

    @Override
    public void put(byte[][] row) {
        try {
            // Blocks while the queue holds queueCapacity rows, which throttles the producer; if
            // interrupted, the row is not queued and the error is logged.
            this.queue.put(row);
        } catch (InterruptedException e) {
            this.logWrapper.writeError(e);
        }
    }

    @Override
    public void setRegisterChunk(Consumer<Integer> registerChunk) {
        this.registerChunk = registerChunk;
    }

    @Override
    public void setFinishChunk(BiConsumer<Integer, Long> finishChunk) {
        this.finishChunk = finishChunk;
    }

    @Override
    public void stopProcessor() {
        this.stopping = true;
    }

    @Override
    public void run() {
        logWrapper.writeInfo("RowProcessor#%d started.", this.id);

        int maxQueueItems = 0;
        long writtenRows = 0;
        long writtenChars = 0;
        // Character count that triggers the next real size check; it grows as estimateChunk
        // extrapolates and is reset for every new chunk.
        long estimatedFileSizeLimit = this.startEstimatedFileSizeLimit;
        // Local handle to the open chunk writer; null means the next row opens a new chunk.
        BufferedWriter bwFileZip = null;

        try {
            boolean isActive = true;
            while (isActive && !this.stopping) {
                final List<byte[][]> buffer = new ArrayList<>(this.queueCapacity);
                // Takes up to queueCapacity rows at once without blocking. An empty queue makes
                // the loop sleep 500 ms and poll again, which is also when stopping is rechecked.
                int extractedBatch = this.queue.drainTo(buffer, this.queueCapacity);
                if (extractedBatch == 0) {
                    Thread.sleep(500);
                    continue;
                }

                if (maxQueueItems < extractedBatch) {
                    maxQueueItems = extractedBatch;
                }

                // A batch equal to the capacity means the queue was full when it was drained.
                if (extractedBatch == this.queueCapacity) {
                    logWrapper.writeDebug("RowProcessor#%d detected its queue is full (queueCapacity=%d)", this.id, this.queueCapacity);
                }

                for (byte[][] row : buffer) {
                    // An empty row marks the end of the stream
                    if (row.length == 0) {
                        isActive = false;
                        break;
                    }

                    // Chunks open lazily on the first row after start or after a close, so a
                    // stream ending exactly at a chunk boundary leaves no empty chunk file.
                    if (bwFileZip == null) {
                        bwFileZip = createNewChunk();
                        writtenRows = 0;
                        // The header that createNewChunk writes counts toward the chunk's
                        // character total.
                        writtenChars = this.columnsNamesHeader.length();

                        this.registerChunk.accept(getChunkNumber());
                    }

                    String line = this.csvTransformer.buildLine(row);
                    bwFileZip.write(line);
                    writtenChars += line.length();
                    writtenRows++;

                    // Characters are only a proxy for the size on disk, since compression changes
                    // it, so crossing the estimate triggers a real size check rather than an
                    // immediate close.
                    if (writtenChars > estimatedFileSizeLimit) {
                        // While the file is below lowerBound, a larger target is taken and writing
                        // continues. Example: a limit of 1,000,000 with 500,100 chars written and
                        // a 200,000-byte file gives 1,000,000/200,000*500,100 = 2,500,500 chars.
                        long newFileCharLimit = estimateChunk(writtenChars);
                        if (newFileCharLimit > estimatedFileSizeLimit) {
                            estimatedFileSizeLimit = newFileCharLimit;
                            continue;
                        }

                        // Reached when the file passed lowerBound (estimate 0) or the
                        // extrapolation did not grow. The chunk is closed and reported, and the
                        // counters reset so the next row opens a new chunk.
                        closeChunk();

                        this.finishChunk.accept(getChunkNumber(), writtenRows);

                        writtenRows = 0;
                        bwFileZip = null;
                        writtenChars = 0;
                        estimatedFileSizeLimit = startEstimatedFileSizeLimit;
                    }
                }
            }

            if (this.stopping) {
                logWrapper.writeInfo("RowProcessor#%d is stopped (queueCapacity=%d, maxQueueItems=%d)", this.id, this.queueCapacity, maxQueueItems);
            } else {
                logWrapper.writeInfo("RowProcessor#%d finished (queueCapacity=%d, maxQueueItems=%d)", this.id, this.queueCapacity, maxQueueItems);
            }
            // Closes and reports the last, partly filled chunk; if the final row had just closed a
            // chunk, writtenRows is 0 and nothing is reported twice.
            if (writtenRows > 0) {
                closeChunk();

                this.finishChunk.accept(getChunkNumber(), writtenRows);
            }
            bwFileZip = null;

        } catch (InterruptedException | IOException e) {
            this.logWrapper.writeError(e);
        } finally {
            try {
                // The writer is still non-null here only when an exception left a chunk open.
                if (bwFileZip != null) {
                    bwFileZip.close();
                }
            } catch (IOException e) {
                this.logWrapper.writeError(e);
            }
        }
    }

    private int getChunkNumber() {
        // Example: id 2 with chunkStep 4 gives chunks 2, 6 and 10 for internal numbers 0, 1 and 2,
        // so processors with distinct ids below the step never produce the same number.
        return this.id + (this.internalChunkNumber * this.chunkStep);
    }

    private BufferedWriter createNewChunk() throws IOException {
        this.internalChunkNumber++;

        final int currChunk = getChunkNumber();
        // Chunks are grouped into folders of unitSize, both numbered from 1. With unitSize 100,
        // chunk 250 goes to unit_3 as chunk_251.
        int unitNumber = currChunk / this.unitSize;
        String unitFolder = "unit_" + (unitNumber + 1);

        Path outDirPath = filesTools.getPathDirectory(true, unitFolder);

        this.filePathZip = Paths.get(
                outDirPath.resolve("chunk_" + (currChunk + 1) + ".csv" + this.compressMethod.getFileExtension())
                        .toAbsolutePath().toString()
        );
        this.logWrapper.writeDebug("RowProcessor#%d is creating a new chunk at %s.", this.id, this.filePathZip.toString());

        // An unclosed previous chunk is closed before its fields are overwritten; failures are
        // only logged so the new chunk can still open.
        if ((this.osFileZip != null) || (this.bwFileZip != null)) {
            this.logWrapper.writeDebug("RowProcessor#%d didn't close the previous chunk.", this.id);

            try {
                this.filesTools.closeFile(this.bwFileZip, this.osFileZip);
            } catch (Throwable e) {
                this.logWrapper.writeError(e);
            }
        }

        this.osFileZip = new FileOutputStream(this.filePathZip.toFile());
        this.bwFileZip = filesTools.getBufferedWriter(this.osFileZip, this.compressMethod);

        // Every chunk begins with the column header, so each file reads as a standalone CSV.
        this.bwFileZip.write(this.columnsNamesHeader);

        return this.bwFileZip;
    }

    // Returns a new character limit extrapolated from the current file size, or 0 once the file is close enough to the limit
    private long estimateChunk(long writtenChars) throws IOException {
        // Flushing pushes the buffered text to the stream so Files.size reflects what has been
        // written.
        this.bwFileZip.flush();
        long fileZipSize = Files.size(this.filePathZip);

        // Returning 0 can never exceed the current estimate, so run always closes the chunk.
        if (fileZipSize > this.lowerBound) {
            return 0;
        }

        return (long) (((double) this.fileSizeLimit / (double) fileZipSize) * writtenChars);
    }

    private void closeChunk() throws IOException {
        // Clearing both fields tells createNewChunk that nothing is left open.
        this.filesTools.closeFile(this.bwFileZip, this.osFileZip);
        this.bwFileZip = null;
        this.osFileZip = null;
    }

}
