namespace java com.ralvalor.mcm.thrift.service.stub

include "datatype.thrift"

// The MCM document service, as DataExchangeClient calls it
service RPCDataService {
    datatype.ResStr addDocument(1: string caller, 2: string strJson),
    datatype.ResStr deleteDocument(1: string caller, 2: string ids),
    datatype.ResStr getUploadUrl(1: string caller),
    datatype.ResStr isExistDocument(1: string caller, 2: string md5),
    datatype.ResStr getDocumentList(1: string caller, 2: string strJson),
    datatype.ResStr readDocumentInfo(1: string caller, 2: i64 documentId),
    datatype.ResStr deliverDocument(1: i64 logIndex, 2: string caller, 3: i32 documentId, 4: list<string> imeis,
            5: string config, 6: i64 adminId, 7: string ext),
    datatype.ResStr getDeliverDetail(1: i64 logIndex, 2: string caller, 3: i32 documentId, 4: list<string> imeis,
            5: string config, 6: string ext),
    datatype.ResBool uploadFile(1: datatype.FileData fileData),
    datatype.ResStr queryDocumentListByImei(1: string caller, 2: string strJson),
    datatype.ResStr recallDocument(1: i64 logIndex, 2: string caller, 3: i32 documentId, 4: list<string> imeis,
            5: string ext),
    datatype.ResStr updateDeviceReadingStatusByImei(1: string caller, 2: string strJson),
    datatype.ResStr delDeviceDocument(1: i64 logIndex, 2: string caller, 3: string imei)
}
