// Stand-in written for this project for the unavailable com.iget.flog library.
package com.iget.flog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Appends lines to one file per day, dir/prefix_yyyyMMdd.log, and deletes this prefix's files
 * older than cacheDays. A line is "time tag pid/tid message". maxFileSize is accepted for the real
 * library's signature; this stand-in does not split files by size.
 */
public class Flog {
    private final File dir;
    private final String prefix;
    private final int cacheDays;
    private final Pattern namePattern;
    private String currentName;
    private OutputStream out;
    private boolean released;

    public Flog(String dir, String prefix, long maxFileSize, int cacheDays) {
        this.dir = new File(dir);
        this.prefix = prefix;
        this.cacheDays = cacheDays;
        this.namePattern = Pattern.compile(Pattern.quote(prefix) + "_(\\d{8})\\.log");
    }

    public synchronized void write(LogInfo info, byte[] data) {
        if (released) {
            return;
        }
        long now = System.currentTimeMillis();
        String name = prefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now)) + ".log";
        try {
            if (!name.equals(currentName)) {
                // A new day (or the first write): switch files and drop expired ones.
                closeFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                out = new FileOutputStream(new File(dir, name), true);
                currentName = name;
                deleteExpired();
            }
            String head = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(now))
                    + " " + info.mTag + " " + info.mPid + "/" + info.mTid + " ";
            out.write(head.getBytes());
            out.write(data);
            out.write('\n');
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void release() {
        released = true;
        closeFile();
    }

    private void closeFile() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
            currentName = null;
        }
    }

    private void deleteExpired() {
        Calendar cutoff = Calendar.getInstance();
        cutoff.set(Calendar.HOUR_OF_DAY, 0);
        cutoff.set(Calendar.MINUTE, 0);
        cutoff.set(Calendar.SECOND, 0);
        cutoff.set(Calendar.MILLISECOND, 0);
        cutoff.add(Calendar.DAY_OF_MONTH, -cacheDays);
        String oldest = new SimpleDateFormat("yyyyMMdd", Locale.US).format(cutoff.getTime());
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            Matcher m = namePattern.matcher(file.getName());
            // yyyyMMdd strings compare in date order.
            if (m.matches() && m.group(1).compareTo(oldest) < 0) {
                file.delete();
            }
        }
    }
}
