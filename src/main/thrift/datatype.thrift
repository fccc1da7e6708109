namespace java com.ralvalor.mcm.thrift.service.datatype

// Answer of a call that succeeds or fails; data is a JSON string
struct ResBool {
    1: i32 code,
    2: bool result,
    3: string data
}

// Answer of a call; data is the service's JSON answer
struct ResStr {
    1: i32 code,
    2: string data
}

struct FileData {
    1: string name,
    2: binary content
}
