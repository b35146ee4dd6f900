package unnamed;

/**
 * The number of phone-book batches sent whose results have not come back yet.
 */
public class PhonebookUpload
{
    public static int pendingBatches;
}
