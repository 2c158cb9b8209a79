/*
 * MyBatis-Plus mapper that gives the inherited BaseMapper CRUD methods for out_group_history_msg
 * rows, keyed by groupId.
 */
package com.eltavel.sdk.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.sdk.entity.OutGroupHistoryMsgEntity;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OutGroupHistoryMsgMapper extends BaseMapper<OutGroupHistoryMsgEntity> {
}
