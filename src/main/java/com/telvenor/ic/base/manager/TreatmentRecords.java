/*
 * Checks whether a MyTreatment already has a record on a given date by scanning its myRecords for
 * an exact dotimeStr match.
 */
package com.telvenor.ic.base.manager;

import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;

/** 用于快捷处理 MyTreatment 的辅助方法 */
public final class TreatmentRecords {
    /**
     * 判断当前子分类是否已经有记录存在
     * 
     * @param doTimeStr 记录的日期字符串
     * @return true表示当前日期有记录存在，否则不存在
     */
    public static boolean hasRecordOn(MyTreatment myTreatment, String doTimeStr) {
        // A null treatment, or one with no records, counts as having nothing on that date.
        if (myTreatment == null) return false; // 尚无对象的记录
        
        for (MyRecord record : myTreatment.myRecords) {
            // Records with a null dotimeStr are skipped. The match is exact string equality, so
            // the caller must pass the date in the same format as stored.
            if (record.dotimeStr != null && record.dotimeStr.equals(doTimeStr)) {
                return true;
            }
        }
        return false;
    }
    
}
