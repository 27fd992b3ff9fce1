/*
 * Material mapper that adds, beside the inherited CRUD, a per-folder count of non-deleted
 * materials, used to refuse deleting a non-empty folder, and a bulk move: batchUpdateFolder splits
 * a comma-separated id string inside the dynamic SQL, so "4,9" binds two parameters in the IN
 * list, then sets folder, department and update time on the matching non-deleted rows and returns
 * how many rows changed.
 */
package com.dradatro.training.module.knowledge_resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge_resource.entity.KrMaterial;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface KrMaterialMapper extends BaseMapper<KrMaterial> {

    /* 统计某文件夹下素材数量 */
    @Select("SELECT COUNT(*) FROM kr_material WHERE folder_id = #{folderId} AND deleted = 0")
    int countByFolderId(@Param("folderId") Long folderId);

    /* 批量移动素材到目标文件夹和部门 */
    @Update("<script>UPDATE kr_material SET folder_id = #{folderId}, department_id = #{departmentId}, update_time = NOW() " +
            "WHERE id IN " +
            "<foreach collection=\"ids.split(',')\" item=\"id\" open=\"(\" separator=\",\" close=\")\">#{id}</foreach>" +
            " AND deleted = 0</script>")
    int batchUpdateFolder(@Param("ids") String ids,
                          @Param("folderId") Long folderId,
                          @Param("departmentId") Long departmentId);
}
