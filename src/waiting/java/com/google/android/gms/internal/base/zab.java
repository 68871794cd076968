/*
 * Binder base class that serves one of two merged implementations, chosen by classId. The
 * descriptor constructor sets classId 1 and attaches this object as the local interface, while the
 * no-argument constructor sets 0. For ordinary codes, onTransact checks the interface token first.
 * With classId 0 it then treats this object as a zact and unmarshals arguments for each code. With
 * classId 1 it hands the call to zza, which subclasses override.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;
import com.google.android.gms.tasks.zzi;

import java.lang.invoke.VarHandle;

public abstract class zab extends Binder implements IInterface {
    // Selects which merged binder implementation this instance serves.
    public final int classId;

    public zab(String str) {
        this.classId = 1;
        attachInterface(this, str);
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        switch (this.classId) {
            case 0:
                return this;
            default:
                return this;
        }
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        switch (this.classId) {
            case 0:
                // Codes above 16777215 are outside the user call range, so Binder's own handling
                // gets them first; if it declines, the code falls through and ends in a false
                // result.
                if (i > 16777215) {
                    if (super.onTransact(i, parcel, parcel2, i2)) {
                        return true;
                    }
                } else {
                    parcel.enforceInterface(getInterfaceDescriptor());
                }
                // Instances built with classId 0 must be zact, or this cast throws.
                zact zactVar = (zact) this;
                switch (i) {
                    case 3:
                        ConnectionResult connectionResult = (ConnectionResult) zac.zaa(parcel, ConnectionResult.CREATOR);
                        com.google.android.gms.signin.internal.zaa zaaVar = (com.google.android.gms.signin.internal.zaa) zac.zaa(parcel, com.google.android.gms.signin.internal.zaa.CREATOR);
                        zac.zab(parcel);
                        break;
                    case 4:
                        Status status = (Status) zac.zaa(parcel, Status.CREATOR);
                        zac.zab(parcel);
                        break;
                    case 6:
                        Status status2 = (Status) zac.zaa(parcel, Status.CREATOR);
                        zac.zab(parcel);
                        break;
                    case 7:
                        Status status3 = (Status) zac.zaa(parcel, Status.CREATOR);
                        GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) zac.zaa(parcel, GoogleSignInAccount.CREATOR);
                        zac.zab(parcel);
                        break;
                    case 8:
                        zak zakVar = (zak) zac.zaa(parcel, zak.CREATOR);
                        zac.zab(parcel);
                        // Packs the zak and the receiving zact into a zzi and posts it to zac_2
                        // rather than acting on it inline within this transaction.
                        zzi zziVar = new zzi(9);
                        zziVar.zzb = zactVar;
                        zziVar.zza = zakVar;
                        // The fence keeps the two field writes ordered before the post hands the
                        // object on.
                        VarHandle.storeStoreFence();
                        zactVar.zac_2.post(zziVar);
                        break;
                    case 9:
                        zag zagVar = (zag) zac.zaa(parcel, zag.CREATOR);
                        zac.zab(parcel);
                        break;
                    default:
                        return false;
                }
                // Every recognised code gets an empty success reply; unknown codes return false
                // above without writing one.
                parcel2.writeNoException();
                return true;
            default:
                if (i > 16777215) {
                    if (super.onTransact(i, parcel, parcel2, i2)) {
                        return true;
                    }
                } else {
                    parcel.enforceInterface(getInterfaceDescriptor());
                }
                return zza(i, parcel, parcel2);
        }
    }

    /**
     * Handles no code by default, so a subclass that doesn't override it rejects every transaction
     * with false.
     */
    public boolean zza(int i, Parcel parcel, Parcel parcel2) {
        return false;
    }

    public zab() {
        this.classId = 0;
    }
}
