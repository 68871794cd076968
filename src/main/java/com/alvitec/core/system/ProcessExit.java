package com.alvitec.core.system;

import java.util.List;

/** One earlier exit of this app's process, as the phone recorded it; [trace] holds its lines. */
public final class ProcessExit {

    public long at;

    public ExitKind kind;

    public int pid;

    public List<String> trace;

    public String versionName;

    public Integer versionCode;
}
