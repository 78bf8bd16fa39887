/*
 * Immutable pair of two nullable values, labelled networkType and mobileSubtype in toString.
 * Equality compares both fields null-safely, and the hash mixes both so swapping values changes
 * it.
 */
package com.google.android.datatransport.cct.a;

import com.android.tools.r8.GeneratedOutlineSupport;

public final class zzn extends zzy {
  public final zzy.zzc zza;
  public final zzy.zzb zzb;

  public zzn(zzy.zzc networkType, zzy.zzb mobileSubtype) {
    this.zza = networkType;
    zzb = mobileSubtype;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof zzy) {
      zzy.zzc networkType = this.zza;
      // A null networkType equals only another null one. mobileSubtype is checked only once
      // networkType already matches.
      if (networkType == null ? ((zzn) o).zza == null : networkType.equals(((zzn) o).zza)) {
        zzy.zzb mobileSubtype = zzb;
        if (mobileSubtype == null ? ((zzn) o).zzb == null : mobileSubtype.equals(((zzn) o).zzb)) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    zzy.zzc networkType = this.zza;
    // The first field's hash, with 0 for null, is XORed with the constant and multiplied by
    // 1000003. The second field's hash, also 0 when null, is then XORed in.
    int result = ((networkType == null ? 0 : networkType.hashCode()) ^ 0xf4243) * 1000003;
    zzy.zzb mobileSubtype = zzb;
    return result ^ (mobileSubtype != null ? mobileSubtype.hashCode() : 0);
  }

  @Override
  public String toString() {
    return GeneratedOutlineSupport.outline32("NetworkConnectionInfo{networkType=").append(zza)
        .append(", mobileSubtype=").append(zzb).append("}").toString();
  }
}
