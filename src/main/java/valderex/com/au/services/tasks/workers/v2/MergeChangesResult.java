/*
 * Wraps one merged Model.Changes value; of the three constructor arguments, only merged is stored.
 */
package valderex.com.au.services.tasks.workers.v2;

import com.drabetec.dash2.protobuf.Model;

public class MergeChangesResult
{
    public final Model.Changes merged;

    public MergeChangesResult(
            Model.Changes merged,
            Model.Changes add,
            Model.Changes remove)
    {
        this.merged = merged;
    }
}
