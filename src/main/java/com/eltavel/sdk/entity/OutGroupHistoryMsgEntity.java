/*
 * One row of out_group_history_msg, which stores a group's saved message history and the newest
 * sequence already saved.
 */
package com.eltavel.sdk.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@Data
@TableName("out_group_history_msg")
public class OutGroupHistoryMsgEntity {
    /**
     * INPUT means the caller must set groupId, because no key is generated.
     */
    @TableId(type = IdType.INPUT)
    private String groupId;
    private String history;
    private String lastMsgSeq;
    private String createTime;
    private String updateTime;
}
