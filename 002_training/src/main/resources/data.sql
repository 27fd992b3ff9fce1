-- 初始数据：总部中心、管理部门与管理员账号（admin / admin123）；重复启动时不会重复插入
INSERT IGNORE INTO sys_center (id, name, sort_order) VALUES (1, '总部', 0);
INSERT IGNORE INTO sys_department (id, name, center_id, sort_order) VALUES (1, '管理部', 1, 0);
INSERT IGNORE INTO sys_user (id, username, password, real_name, role, department_id, status)
VALUES (1, 'admin', '$2a$10$MpsZLSTLLIAMTeKb4P0IvOiE6ykPDVBRxRTW53z5H36i31TieNZEu', '系统管理员', 'ADMIN', 1, 1);
