package com.alvitec.core.system;

import androidx.work.Worker$$ExternalSyntheticLambda0;

public final class ProcessExit {

    public long at;

    public ExitKind kind;

    public int pid;

    public Worker$$ExternalSyntheticLambda0 trace;

    public String versionName;

    public Integer versionCode;
}
