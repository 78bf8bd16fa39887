/*
 * Immutable holder of one long, labelled nextRequestWaitMillis in toString and compared by exact
 * value.
 */
package com.google.android.datatransport.cct.a;

import com.android.tools.r8.GeneratedOutlineSupport;

public final class zzl extends zzx {
  public final long zza;

  public zzl(long nextRequestWaitMillis) {
    this.zza = nextRequestWaitMillis;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof zzx) {
      zzx other = (zzx) o;
      return zza == ((zzl) other).zza;
    }
    return false;
  }

  @Override
  public int hashCode() {
    long nextRequestWaitMillis = this.zza;
    // Folds the high 32 bits into the low ones before narrowing, as Long.hashCode does. For
    // example, 1L << 32 folds to 1, which is then XORed with the constant.
    return (int) (nextRequestWaitMillis ^ nextRequestWaitMillis >>> 32) ^ 0xf4243;
  }

  @Override
  public String toString() {
    return GeneratedOutlineSupport.outline32("LogResponse{nextRequestWaitMillis=").append(zza).append("}")
        .toString();
  }
}
