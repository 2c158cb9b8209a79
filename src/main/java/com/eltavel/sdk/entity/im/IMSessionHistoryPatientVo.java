/*
 * One session returned by getSessionList, linking a card number, patient name and group.
 */
package com.eltavel.sdk.entity.im;

import lombok.Data;

@Data
public class IMSessionHistoryPatientVo {
    private Integer id;
    private String cardNo;
    private String patientName;
    private String groupId;
    private String createTime;
}
