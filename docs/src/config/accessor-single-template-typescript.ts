
declare function @name@(identifier: any, ...relations: any[]): any;
