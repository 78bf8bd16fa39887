/*
 * Immutable wrapper around a non-null list, labelled logRequests in toString. Its equality and
 * hash both come from that list.
 */
package com.google.android.datatransport.cct.a;

import com.android.tools.r8.GeneratedOutlineSupport;

import java.util.List;

public final class zze extends zzo {
  public final List<zzv> zza;

  public zze(List<zzv> logRequests) {
    // Rejecting null here lets equals and hashCode call the list without null checks.
    if (logRequests == null) {
      throw new NullPointerException("Null logRequests");
    }
    this.zza = logRequests;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof zzo) {
      zzo other = (zzo) o;
      return zza.equals(((zze) other).zza);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return zza.hashCode() ^ 0xf4243;
  }

  @Override
  public String toString() {
    return GeneratedOutlineSupport.outline32("BatchedLogRequest{logRequests=").append(zza).append("}").toString();
  }
}
