CREATE TABLE IF NOT EXISTS out_group_history_msg (
    group_id VARCHAR(128) PRIMARY KEY,
    history CLOB,
    last_msg_seq VARCHAR(32),
    create_time VARCHAR(32),
    update_time VARCHAR(32)
);
