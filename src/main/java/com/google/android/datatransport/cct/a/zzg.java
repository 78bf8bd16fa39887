/*
 * Immutable pair of two nullable values, labelled clientType and androidClientInfo in toString.
 * Its equals and hashCode compare by value, and a null field counts as equal to another null.
 */
package com.google.android.datatransport.cct.a;

import com.android.tools.r8.GeneratedOutlineSupport;

public final class zzg extends zzq {
  public final zzq.zzb zza;
  public final zza zzb;

  public zzg(zzq.zzb clientType, zza androidClientInfo) {
    zza = clientType;
    zzb = androidClientInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof zzq) {
      zzq.zzb clientType = zza;
      // Fields are compared in order, and null matches only null. A mismatch on either field falls
      // through to false.
      if (clientType == null ? ((zzg) o).zza == null : clientType.equals(((zzg) o).zza)) {
        zza androidClientInfo = zzb;
        if (androidClientInfo == null ? ((zzg) o).zzb == null : androidClientInfo.equals(((zzg) o).zzb)) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    zzq.zzb clientType = zza;
    // Null hashes as 0, so with both fields null the result is (0 ^ 0xf4243) * 1000003 ^ 0.
    // Multiplying before the second XOR makes the hash depend on field order.
    int result = ((clientType == null ? 0 : clientType.hashCode()) ^ 0xf4243) * 1000003;
    zza androidClientInfo = zzb;
    return result ^ (androidClientInfo != null ? androidClientInfo.hashCode() : 0);
  }

  @Override
  public String toString() {
    return GeneratedOutlineSupport.outline32("ClientInfo{clientType=").append(zza).append(", androidClientInfo=")
        .append(zzb).append("}").toString();
  }
}
