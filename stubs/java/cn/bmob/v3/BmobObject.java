package cn.bmob.v3;

import java.io.Serializable;

/**
 * Stands in for the Bmob cloud database SDK's row base class (the SDK is not served): a row of the
 * table named after the subclass, filled from the table's JSON by BmobQuery.
 */
public class BmobObject implements Serializable {
}
