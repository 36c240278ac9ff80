/*
 * Binds a YamlConfiguration to one file, reading it with a UTF-8 decode and falling back to the
 * platform charset, and writing it asynchronously. load refuses to read while writes are pending
 * and moves an unparseable file aside. save turns the current values into a string and queues a
 * FileWriteTask on one background thread shared by all instances. pendingWrites, one per instance,
 * counts queued writes, so load can wait for them and older queued writes can be skipped in favour
 * of the newest. The getters, the predicates and set are synchronized on the instance, as load and
 * save are.
 */
package com.welvinia.coloredname;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.util.Vector;

/**
 * YamlConfiguration with async file saving and UTF-8 support.
 *
 */
final class YamlFile extends YamlConfiguration {

    private File file;
    protected static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * A single thread runs every queued write in the order it was submitted.
     */
    private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Writes submitted for this instance that have not yet finished.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger(0);
    private final AtomicBoolean saveDisabled = new AtomicBoolean(false);

    public YamlFile(File configFile) {
        super();
        // Stored as an absolute path, so getParentFile below is not null for a bare file name.
        this.file = configFile.getAbsoluteFile();
    }

    public final synchronized void load() {
        // With writes still queued, the disk copy may be stale, so the current in-memory values
        // are kept.
        if (pendingWrites.get() != 0) {
            ColoredName.logger.log(Level.INFO, "File {0} is not read yet. It's not yet written to disk.", file);
            return;
        }

        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            ColoredName.logger.log(Level.SEVERE, "Failed to create {0}.", file);
        }

        if (file.exists() && file.length() != 0) {

            InputStream input;
            try {
                input = new FileInputStream(file);
                try {
                    // A file whose first byte is 0 is deleted; the open below then throws
                    // FileNotFoundException, which is logged and leaves the configuration empty.
                    if (input.read() == 0) {
                        input.close();
                        file.delete();
                    }
                } catch (IOException ex) {
                    ColoredName.logger.log(Level.SEVERE, null, ex);
                } finally {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ColoredName.logger.log(Level.SEVERE, null, ex);
                    }
                }
            } catch (FileNotFoundException ex) {
                ColoredName.logger.log(Level.SEVERE, null, ex);
            }
        }

        try {
            final FileInputStream inputStream = new FileInputStream(file);
            try {
                long startSize = file.length();
                // A file too large for one ByteBuffer is treated as broken and renamed below.
                if (startSize > Integer.MAX_VALUE) {
                    throw new InvalidConfigurationException("File too big");
                }
                // The buffer is sized to the length at start and grows only if the file gets
                // longer while it is read.
                ByteBuffer buffer = ByteBuffer.allocate((int) startSize);
                int length;
                while ((length = inputStream.read(chunk)) != -1) {
                    // resize buffer if needed
                    if (length > buffer.remaining()) {
                        // Grows the buffer just enough: with capacity 100, position 90 and a
                        // 30-byte chunk, the new capacity is 100 + 30 - 10 = 120.
                        ByteBuffer resize = ByteBuffer.allocate(buffer.capacity() + length - buffer.remaining());
                        int resizePosition = buffer.position();
                        buffer.rewind();
                        resize.put(buffer);
                        resize.position(resizePosition);
                        buffer = resize;
                    }
                    buffer.put(chunk, 0, length);
                }
                buffer.rewind();
                // For UTF-8, one char per byte is enough, since no sequence decodes to more UTF-16
                // units than it has bytes.
                CharBuffer data = CharBuffer.allocate(buffer.capacity());
                CharsetDecoder decoder;
                // On a UTF-8 error, the bytes are rewound and decoded again with the platform
                // default charset.
                if ((decoder = UTF_8.newDecoder()).decode(buffer, data, true).isError()) {
                    buffer.rewind();
                    data.clear();
                    ColoredName.logger.log(Level.INFO, "File " + this.file.getAbsolutePath() + " is not utf-8 encoded, trying " + Charset.defaultCharset().displayName());
                    if ((decoder = Charset.defaultCharset().newDecoder()).decode(buffer, data, true).isError()) {
                        throw new InvalidConfigurationException("Invalid Characters in file " + this.file.getAbsolutePath());
                    } else {
                        decoder.flush(data);
                    }
                } else {
                    decoder.flush(data);
                }
                // After decoding, the position marks how many chars were filled, and the rewind
                // lets subSequence(0, end) take exactly those chars.
                int end = data.position();
                data.rewind();
                // A YAML syntax error raises InvalidConfigurationException, which sends the file
                // to the broken-file handling.
                super.loadFromString(data.subSequence(0, end).toString());
            } finally {
                inputStream.close();
            }
        } catch (IOException ex) {
            ColoredName.logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (InvalidConfigurationException ex) {
            // The bad file is kept as <name>.broken.<millis>, so the next load starts empty
            // without losing the old content.
            final File broken = new File(this.file.getAbsolutePath() + ".broken." + System.currentTimeMillis());
            this.file.renameTo(broken);
            ColoredName.logger.log(Level.SEVERE, "The file " + file + " is broken, it has been renamed to " + broken, ex.getCause());
        }
    }

    public final void saveFile() {
        try {
            this.save(file);
        } catch (final IOException ex) {
            ColoredName.logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    @Override
    public final synchronized void save(final File file) throws IOException {
        if (!saveDisabled.get()) {
            if (file == null) {
                throw new IllegalArgumentException("File cannot be null");
            }

            final String data = this.saveToString();

            // An empty serialization queues nothing, so the file on disk stays as it was.
            if (data.length() != 0) {
                // The count is raised before submitting, so it already covers the task when the
                // task starts.
                pendingWrites.incrementAndGet();
                writeExecutor.submit(new FileWriteTask(this.file, data, this.pendingWrites));
            }
        }
    }
    /**
     * A reusable 1024-byte read buffer; load is synchronized, so only one read uses it at a time.
     */
    private final byte[] chunk = new byte[1024];

    /**
     * Writes one snapshot string to disk on the background thread.
     */
    final static class FileWriteTask implements Runnable {

        private final File file;
        private final String contents;
        private final AtomicInteger pendingWrites;

        private FileWriteTask(final File configFile, final String data, final AtomicInteger pendingDiskWrites) {
            this.file = configFile;
            this.contents = data;
            this.pendingWrites = pendingDiskWrites;
        }

        @Override
        public final void run() {
            // Locks on the File object held by this task.
            synchronized (this.file) {
                // A later write for the same instance is queued, so this older snapshot is
                // skipped: with three queued, the first two skip and only the third writes.
                if (this.pendingWrites.get() > 1) {
                    this.pendingWrites.decrementAndGet();
                    return;
                }

                try {
                    Files.createParentDirs(this.file);
                    if (!this.file.exists()) {
                        try {
                            if (!this.file.createNewFile()) {
                                ColoredName.logger.log(Level.SEVERE, "Failed to create a file {0}.", this.file);
                                return;
                            }
                        } catch (final IOException ex) {
                            ColoredName.logger.log(Level.SEVERE, "Failed to create a file {0}. Error {1}", new Object[]{this.file, ex});
                            return;
                        }
                    }

                    // Opening the stream truncates the file before the UTF-8 text is written.
                    final FileOutputStream fos = new FileOutputStream(this.file);
                    try {
                        final OutputStreamWriter writer = new OutputStreamWriter(fos, UTF_8);
                        try {
                            writer.write(this.contents);
                        } finally {
                            writer.close();
                        }
                    } finally {
                        fos.close();
                    }

                } catch (final IOException e) {
                    ColoredName.logger.log(Level.SEVERE, e.getMessage(), e);
                } finally {
                    // The count drops in finally, including on the early returns and on IO errors,
                    // so load is not blocked forever.
                    this.pendingWrites.decrementAndGet();
                }
            }
        }
    }

    /*
     * Synchronized wrappers around the YamlConfiguration accessors.
     *
     * Objects returned from these methods, such as a ConfigurationSection, are not
     * guarded; synchronize on this instance explicitly when using them.
     */
    @Override
    public final synchronized Object get(String path) {
        return super.get(path);
    }

    @Override
    public final synchronized Object get(String path, Object def) {
        return super.get(path, def);
    }

    @Override
    public final synchronized boolean getBoolean(String path) {
        return super.getBoolean(path);
    }

    @Override
    public final synchronized boolean getBoolean(String path, boolean def) {
        return super.getBoolean(path, def);
    }

    @Override
    public final synchronized List<Boolean> getBooleanList(String path) {
        return super.getBooleanList(path);
    }

    @Override
    public final synchronized List<Byte> getByteList(String path) {
        return super.getByteList(path);
    }

    @Override
    public final synchronized List<Character> getCharacterList(String path) {
        return super.getCharacterList(path);
    }

    @Override
    public final synchronized ConfigurationSection getConfigurationSection(String path) {
        return super.getConfigurationSection(path);
    }

    @Override
    public final synchronized double getDouble(String path) {
        return super.getDouble(path);
    }

    @Override
    public final synchronized double getDouble(String path, double def) {
        return super.getDouble(path, def);
    }

    @Override
    public final synchronized List<Double> getDoubleList(String path) {
        return super.getDoubleList(path);
    }

    @Override
    public final synchronized List<Float> getFloatList(String path) {
        return super.getFloatList(path);
    }

    @Override
    public final synchronized int getInt(String path) {
        return super.getInt(path);
    }

    @Override
    public final synchronized int getInt(String path, int def) {
        return super.getInt(path, def);
    }

    @Override
    public final synchronized List<Integer> getIntegerList(String path) {
        return super.getIntegerList(path);
    }

    @Override
    public final synchronized Set<String> getKeys(boolean deep) {
        return super.getKeys(deep);
    }

    @Override
    public final synchronized List<?> getList(String path) {
        return super.getList(path);
    }

    @Override
    public final synchronized List<?> getList(String path, List<?> def) {
        return super.getList(path, def);
    }

    @Override
    public final synchronized long getLong(String path) {
        return super.getLong(path);
    }

    @Override
    public final synchronized long getLong(String path, long def) {
        return super.getLong(path, def);
    }

    @Override
    public final synchronized List<Long> getLongList(String path) {
        return super.getLongList(path);
    }

    @Override
    public final synchronized List<Map<?, ?>> getMapList(String path) {
        return super.getMapList(path);
    }

    @Override
    public final synchronized OfflinePlayer getOfflinePlayer(String path) {
        return super.getOfflinePlayer(path);
    }

    @Override
    public final synchronized OfflinePlayer getOfflinePlayer(String path, OfflinePlayer def) {
        return super.getOfflinePlayer(path, def);
    }

    @Override
    public final synchronized List<Short> getShortList(String path) {
        return super.getShortList(path);
    }

    @Override
    public final synchronized String getString(String path) {
        return super.getString(path);
    }

    @Override
    public final synchronized String getString(String path, String def) {
        return super.getString(path, def);
    }

    @Override
    public final synchronized List<String> getStringList(String path) {
        return super.getStringList(path);
    }

    @Override
    public final synchronized Map<String, Object> getValues(boolean deep) {
        return super.getValues(deep);
    }

    @Override
    public final synchronized Vector getVector(String path) {
        return super.getVector(path);
    }

    @Override
    public final synchronized Vector getVector(String path, Vector def) {
        return super.getVector(path, def);
    }

    @Override
    public final synchronized boolean isBoolean(String path) {
        return super.isBoolean(path);
    }

    @Override
    public final synchronized boolean isConfigurationSection(String path) {
        return super.isConfigurationSection(path);
    }

    @Override
    public final synchronized boolean isDouble(String path) {
        return super.isDouble(path);
    }

    @Override
    public final synchronized boolean isInt(String path) {
        return super.isInt(path);
    }

    @Override
    public final synchronized boolean isItemStack(String path) {
        return super.isItemStack(path);
    }

    @Override
    public final synchronized boolean isList(String path) {
        return super.isList(path);
    }

    @Override
    public final synchronized boolean isLong(String path) {
        return super.isLong(path);
    }

    @Override
    public final synchronized boolean isOfflinePlayer(String path) {
        return super.isOfflinePlayer(path);
    }

    @Override
    public final synchronized boolean isSet(String path) {
        return super.isSet(path);
    }

    @Override
    public final synchronized boolean isString(String path) {
        return super.isString(path);
    }

    @Override
    public final synchronized boolean isVector(String path) {
        return super.isVector(path);
    }

    @Override
    public final synchronized void set(String path, Object value) {
        // Being synchronized, set cannot run while save is turning the values into a string.
        super.set(path, value);
    }
}
