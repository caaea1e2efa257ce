/*
 * Builds the evaluation result report for one evaluation report bill. query reads the result
 * entries with their total scores. It decompresses and deserializes each entry's per-item score
 * map into extra "item"+id columns, then left-joins them onto the entries by entry id. The bill
 * number passed to query is stored in the custom parameters under nodeId, and getColumns reads it
 * back to add one two-decimal column per evaluation item, so query must run before getColumns for
 * columns to line up with the score fields.
 */
package kd.tmc.tmbrm.report.data;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 评选结果查询报表数据插件
 **/
public class EvalResultQueryListDataPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(EvalResultQueryListDataPlugin.class);

    private static final String ENTRY_ID = "entryid";
    private static final String NODE_ID = "nodeId";
    /**
     * One row per result entry with its id, total score and bill number; query restricts it to the
     * requested bill.
     */
    private static final String SELECT_FIELDS = "resultentry entryid, resultentry.resultevalpoint evalscore, billno";

    @Override
    public DataSet query(ReportQueryParam param, Object o){
        QFilter qFilter = new QFilter("billno", "=", o);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tmbrm_eval_report",
                SELECT_FIELDS, qFilter.toArray(), "");
        // Entries without a total score are dropped here, so they never appear even if they have
        // detail scores.
        dataSet = dataSet.filter("evalscore != null");
        // 记录当前listView选中的report后续使用
        param.getCustomParam().put(NODE_ID, o);

        // 加载评分明细
        DynamicObject evalReport = BusinessDataServiceHelper.loadSingle("tmbrm_eval_report",
                "resultentry, resultentry.result_finorg, resultentry.detailscore_tag", qFilter.toArray());

        // 拼接行数据DS
        List<String> fieldNames = new ArrayList<>(10);
        // The first two columns are fixed, entry id as long and institution name as string; score
        // columns are appended after them.
        fieldNames.add(ENTRY_ID);
        fieldNames.add("finorginfo");
        List<DataType> dataTypes = new ArrayList<>(10);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.StringType);
        List<Object[]> rows = new ArrayList<>(10);
        if (evalReport != null){
            DynamicObjectCollection resultEntries = evalReport.getDynamicObjectCollection("resultentry");
            if (EmptyUtil.isNoEmpty(resultEntries)){
                // 按首条分录的评分明细生成评分列字段
                Map<Long, BigDecimal> scoreMap = deSerialScores(resultEntries.get(0).getString("detailscore_tag"));
                // Score column names come from the first entry's map keys, e.g. key 15 yields a
                // BigDecimal column "item15", the same key getColumns builds from an item id.
                for(Map.Entry<Long, BigDecimal> scoreEntry : scoreMap.entrySet()){
                    fieldNames.add("item" + scoreEntry.getKey());
                    dataTypes.add(DataType.BigDecimalType);
                }

                for(DynamicObject resultEntry : resultEntries){
                    List<Object> row = new ArrayList<>(10);
                    row.add(resultEntry.getLong("id"));
                    row.add(resultEntry.getDynamicObject("result_finorg").getString("name"));
                    Map<Long, BigDecimal> scores = deSerialScores(resultEntry.getString("detailscore_tag"));
                    // Scores are placed by position, so each entry's map must give the same number
                    // of keys in the same iteration order as the first entry's, or values land
                    // under the wrong columns or the row length differs from the field count.
                    scores.forEach((key, value) -> row.add(value));
                    rows.add(row.toArray());
                }
            }
        }
        // When the report is missing or has no entries, this DataSet has only the two fixed
        // columns and no rows, so the join below leaves finorginfo null.
        DataSet scoreDataSet = createRow(this.getClass().getName(), fieldNames.toArray(new String[0]),
                dataTypes.toArray(new DataType[0]), rows);
        List<String> selectFields = Arrays.stream(scoreDataSet.getRowMeta().getFieldNames()).collect(Collectors.toList());
        selectFields.add("evalscore");
        selectFields.add("billno");
        // The left join keeps every scored entry from the first query, placing evalscore and
        // billno after the score columns.
        return dataSet.leftJoin(scoreDataSet).on(ENTRY_ID, ENTRY_ID).select(selectFields.toArray(new String[0])).finish();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columnList = super.getColumns(columns);

        ReportQueryParam queryParam = this.getQueryParam();
        // Reads back the bill number that query stored under nodeId to find the report's
        // evaluation items.
        QFilter qFilter = new QFilter("billno", "=", queryParam.getCustomParam().get(NODE_ID));
        DynamicObjectCollection evalProposals = QueryServiceHelper.query("tmbrm_eval_report",
                "evalschedule.evalproposal.entryentity.item id, evalschedule.evalproposal.entryentity.item.name name", qFilter.toArray());

        // One column per evaluation item, keyed "item"+item id to match the score field names
        // built in query.
        for(DynamicObject evalProposal : evalProposals){
            ReportColumn column = this.createColumn("item" + evalProposal.getLong("id"),
                    evalProposal.getString("name"));
            columnList.add(column);
        }
        return columnList;
    }

    private ReportColumn createColumn(String fieldKey, String caption) {

        ReportColumn reportColumn = new ReportColumn();

        // 设置字段类型
        reportColumn.setFieldKey(fieldKey);
        // Scores show with two decimals, zeros displayed and text centered.
        reportColumn.setFieldType("decimal");
        reportColumn.setScale(2);
        reportColumn.setZeroShow(true);
        reportColumn.setCaption(new LocaleString(caption));

        // 设置样式居中
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("center");
        reportColumn.setStyle(columnStyle);

        return reportColumn;
    }

    private Map<Long, BigDecimal> deSerialScores(String detailScore){
        // 反序列化之前需要解压
        String detail = null;
        try {
            // The stored detail score is decompressed as UTF-8 text first, and that text is then
            // Base64-deserialized into the item id to score map.
            detail = GzipUtils.uncompress(detailScore, "UTF-8");
        } catch (IOException ex) {
            // On a decompression failure the error is only logged, and detail stays null for the
            // deserialize call.
            logger.error("解析分数明细错误：", ex);
        }
        return (Map<Long, BigDecimal>) SerializationUtils.deSerializeFromBase64(detail);
    }

    /**
     * 基于指定值创建一个DataSet
     * @param className      算子class name
     * @param fieldNames     字段
     * @param dataTypes      字段类型
     * @param values         值
     * @return   DataSet
     */
    private DataSet createRow(String className, String[] fieldNames, DataType[] dataTypes, Collection<Object[]> values) {
        // Values are matched to fields by position, so each Object[] needs one entry per field
        // name, in the same order as dataTypes.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, values);
        return Algo.create(className).createDataSet(new Input[]{inputs});
    }

}
